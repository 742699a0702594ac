/*
 * Cleans up a phone string and opens the system dialer with it. numero keeps only digits and '+',
 * and rejects null input or fewer than five digits. marcar uses that result: a short toast if it
 * is null, otherwise an ACTION_DIAL intent, with a long toast showing the number if no activity
 * can take it.
 */
package com.bravirel.agent.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object Llamar {

    fun numero(telefono: String?): String? {
        // For example, "+1 (555) 12" becomes "+155512", which has 6 digits and passes; '+' is kept
        // wherever it appears but is not counted as a digit.
        val limpio = telefono?.filter { it.isDigit() || it == '+' } ?: return null
        
        // Un número marcable necesita al menos 5 dígitos
        val cantidadDigitos = limpio.count { it.isDigit() }
        if (cantidadDigitos < 5) return null
        
        return limpio
    }

    fun marcar(context: Context, telefono: String?) {
        val num = numero(telefono)
        if (num == null) {
            Toast.makeText(context, "Este número no se puede marcar.", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$num"))
            // Starting an activity from a non-Activity context needs NEW_TASK.
            if (context !is Activity) {
                dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(dialIntent)
        } catch (e: Exception) {
            Toast.makeText(
                context,
                "Este teléfono no tiene marcador. El número es $num.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
