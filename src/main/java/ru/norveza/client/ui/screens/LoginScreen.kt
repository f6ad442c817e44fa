/*
 * Draws the client login form and sends its credentials to ClientRepository.login. The form keeps
 * its state in remembered variables: the user name, the password, the remember-me flag, password
 * visibility, an error message and a busy flag. The sign-in button starts the login in a coroutine
 * tied to this composition. Success calls onSuccess, and failure writes the exception message into
 * the error state, which the next recomposition shows above the button. The layout stacks a
 * gradient background, a cropped house image at the bottom with a fade overlay on it, and a
 * scrollable column holding the logo, the form and the taglines.
 */
package ru.norveza.client.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.norveza.client.data.ClientRepository
import ru.norveza.core.ui.VdColors
import ru.norveza.core.ui.VdLogoMark

@Composable
fun LoginScreen(repo: ClientRepository, onSuccess: () -> Unit) {
    // These values use remember, not rememberSaveable, so they survive recomposition but reset if
    // the activity is recreated.
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // Defaults to true, so the login call asks to be remembered unless the user unchecks the box.
    var rememberMe by remember { mutableStateOf(true) }
    var showPassword by remember { mutableStateOf(false) }
    // Null means no message is shown. A failure whose exception message is null also shows
    // nothing.
    var error by remember { mutableStateOf<String?>(null) }
    // While this is true the button is disabled and reads "Вход...". It is cleared when the login
    // call returns or throws.
    var busy by remember { mutableStateOf(false) }
    // This scope is cancelled when LoginScreen leaves the composition, and any login still running
    // is cancelled with it.
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()

    // Box draws its children in order, later ones on top: the image, then the fade overlay, then
    // the content column.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF062D50), VdColors.navy, Color(0xFF000A12))))) {
        Image(
            painterResource(ru.norveza.core.R.drawable.vd_login_house),
            contentDescription = null,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(260.dp),
            contentScale = ContentScale.Crop,
        )
        // The overlay is 300 dp tall, 40 dp taller than the 260 dp image. Its gradient runs from
        // opaque navy at the top to transparent at the bottom. The image's upper edge therefore
        // blends into the background while its lower part stays visible.
        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(300.dp).background(
                Brush.verticalGradient(listOf(VdColors.navy, VdColors.navy.copy(alpha = 0.45f), Color.Transparent)),
            ),
        )

        // With verticalScroll the column can be taller than the screen, so the form stays
        // reachable on short screens or when the keyboard takes space.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(26.dp))
            VdLogoMark(size = 148.dp, false)
            Text(
                "ВД-КОНТРОЛЬ",
                color = VdColors.text,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.ExtraBold,
            )
            Text("личный кабинет", color = VdColors.muted, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(28.dp))

            // widthIn(max = 520.dp) followed by fillMaxWidth caps the form at 520 dp on wide
            // screens. The outer column then centres it.
            Column(Modifier.widthIn(max = 520.dp).fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = user,
                    onValueChange = { user = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Логин или email", color = VdColors.muted) },
                    leadingIcon = { Icon(Icons.Default.Person, null, tint = VdColors.muted) },
                    singleLine = true,
                    colors = loginFieldColors(),
                    shape = RoundedCornerShape(14.dp),
                )
                Spacer(Modifier.height(12.dp))
                // showPassword picks both the visual transformation and the trailing icon. When
                // the text is shown the icon is VisibilityOff, and when it is masked the icon is
                // Visibility.
                OutlinedTextField(
                    value = pass,
                    onValueChange = { pass = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Пароль", color = VdColors.muted) },
                    leadingIcon = { Icon(Icons.Default.Lock, null, tint = VdColors.muted) },
                    trailingIcon = {
                        IconButton(onClick = { showPassword = !showPassword }) {
                            Icon(
                                if (showPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                contentDescription = null,
                                tint = VdColors.muted,
                            )
                        }
                    },
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true,
                    colors = loginFieldColors(),
                    shape = RoundedCornerShape(14.dp),
                )
                // The weighted Spacer takes all the leftover width, so the last text is pushed to
                // the row's right edge.
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Checkbox(
                        checked = rememberMe,
                        onCheckedChange = { rememberMe = it },
                        colors = CheckboxDefaults.colors(checkedColor = VdColors.clientBlue),
                    )
                    Text("Запомнить меня", color = VdColors.text, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.weight(1f))
                    Text("Забыли пароль?", color = VdColors.clientBlue, style = MaterialTheme.typography.bodySmall)
                }
                // This block is composed only while error is non-null, so the message and its 6 dp
                // gap take no space otherwise.
                error?.let {
                    Text(it, color = VdColors.red, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                }
                // The button is enabled only when not busy and both fields hold a non-whitespace
                // character. For example, a user name of "  " keeps it disabled. busy and error
                // are set before launch so the button disables at once and a second tap cannot
                // start a second login while the first is running.
                Button(
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            // runCatching turns any exception from login into a failed Result
                            // instead of letting it escape the coroutine. The user name and
                            // password are passed as typed, without trimming.
                            val result = runCatching { repo.login(user, pass, rememberMe) }
                            // busy is reset before either branch runs, so the button is usable
                            // again after a failure.
                            busy = false
                            // onSuccess is called on success. On failure the exception's message
                            // becomes the error text shown above the button.
                            result.fold(onSuccess = { onSuccess() }, onFailure = { error = it.message })
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled = !busy && user.isNotBlank() && pass.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = VdColors.clientBlue, disabledContainerColor = VdColors.card2),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(if (busy) "Вход..." else "Войти", fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(18.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    Text("Нет аккаунта? ", color = VdColors.muted)
                    Text("Свяжитесь с нами", color = VdColors.clientBlue)
                }
            }

            // A fixed 205 dp gap places the taglines well below the form. Because the column
            // scrolls, they sit lower on screen only as far as the content height allows.
            Spacer(Modifier.height(205.dp))
            Text("ВАШ ОБЪЕКТ ПОД КОНТРОЛЕМ", color = Color.White.copy(alpha = 0.88f), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
            Text("БЕЗОПАСНОСТЬ ВСЕГДА РЯДОМ", color = VdColors.muted, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(18.dp))
        }
    }
}

@Composable
private fun loginFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = VdColors.text,
    unfocusedTextColor = VdColors.text,
    focusedContainerColor = VdColors.cardDeep.copy(alpha = 0.72f),
    unfocusedContainerColor = VdColors.cardDeep.copy(alpha = 0.72f),
    cursorColor = VdColors.clientBlue,
    focusedBorderColor = VdColors.clientBlue,
    unfocusedBorderColor = VdColors.hairline,
    focusedLeadingIconColor = VdColors.clientBlue,
    unfocusedLeadingIconColor = VdColors.muted,
    focusedTrailingIconColor = VdColors.clientBlue,
    unfocusedTrailingIconColor = VdColors.muted,
    focusedPlaceholderColor = VdColors.muted,
    unfocusedPlaceholderColor = VdColors.muted,
)
