package com.renlato.app

/** Qué hacer con una tecla del teclado en pantalla (ver ImeSubmit). */
enum class ImeKey {
    SUBMIT,
    SWALLOW,
    IGNORE
}
