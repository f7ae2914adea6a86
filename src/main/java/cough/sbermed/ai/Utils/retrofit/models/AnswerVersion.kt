package cough.sbermed.ai.Utils.retrofit.models

/**
 * Response body of getVersion, holding the app version the server currently offers.
 */
class AnswerVersion (
    val version : String
)
