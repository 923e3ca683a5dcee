package com.renlato.app

/** Resultado de un paso de la sonda: válido, redirección, o no es un Odoo (con motivo). */
sealed interface ProbeStep {
    /**
     * origin is the server that answered, after any redirect.
     */
    data class Ok(val origin: String) : ProbeStep

    data class Redirect(val origin: String) : ProbeStep

    data class NotOdoo(val reason: String) : ProbeStep
}
