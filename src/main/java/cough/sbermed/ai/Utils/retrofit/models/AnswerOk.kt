/*
 * Response to the status post, holding a single uuid string.
 */
package cough.sbermed.ai.Utils.retrofit.models

class AnswerOk (
    val uuid : String
)
