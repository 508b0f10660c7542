/*
 * Two stateless settings controls: a single-line text field with a custom dark frame and
 * placeholder, and a row pairing a title and description with a themed switch. Neither keeps its
 * own state. The caller passes the current value and receives each edit or toggle through the
 * callback, so the control only changes once the caller passes the new value back in.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.designsystem.CyriNixColors

/**
 * Single-line settings field with the placeholder shown while empty; a password field hides its
 * text and asks for the password keyboard.
 */
@Composable
fun SettingsInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
) {
    // The field shows only the `value` argument, so typing has no visible effect unless
    // `onValueChange` updates the caller's state. Password mode replaces any `keyboardType` the
    // caller gave.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(Color.White),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF111111))
                    .border(1.dp, Color(0xFF1D1D1D), RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The check reads the caller's `value`, so the placeholder disappears as soon as
                // the caller stores the first character. The placeholder and the typed text share
                // the same Box and start position, so the placeholder sits under the cursor rather
                // than beside it.
                if (value.isEmpty()) {
                    Text(placeholder, color = Color(0xFF666666), fontSize = 13.sp)
                }
                // `decorationBox` must call `innerTextField` exactly once, or the editable text is
                // not shown. Calling it after the placeholder draws the text and cursor on top.
                innerTextField()
            }
        },
    )
}

/** Title and description on the left, a switch on the right. */
@Composable
fun SettingsToggleRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text column all the width the switch leaves free, so a long
        // description wraps instead of pushing the switch out of the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            Text(description, color = Color.White.copy(alpha = 0.55f), fontSize = 11.5.sp)
        }
        // Only the colours are customised. `checked` comes straight from the caller, so the switch
        // stays in place until the caller stores the new value.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = CyriNixColors.Emerald,
                uncheckedThumbColor = CyriNixColors.TextSecondary,
                uncheckedTrackColor = CyriNixColors.SurfaceElevated,
                uncheckedBorderColor = CyriNixColors.SpecularStroke,
            ),
        )
    }
}
