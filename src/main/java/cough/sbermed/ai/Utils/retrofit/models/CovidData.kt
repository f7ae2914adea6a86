/*
 * Status post body; @JvmField exposes both properties as plain fields.
 */
package cough.sbermed.ai.Utils.retrofit.models

class CovidData (
    @JvmField var uuid: String,
    @JvmField var checkbox: Boolean
)
