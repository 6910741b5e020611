/*
 * Signs a user in, either with typed credentials or with a scanned QR payload, then stores the
 * session and hands off to MainActivity. onCreate skips the screen entirely when Prefs already
 * reports a login; otherwise it wires the button, the keyboard Done action, the QR card and the
 * server label. Both login paths go through setBusy, run the Api call on Bg.run and on success
 * call onLoggedIn, which saves the session, sets the service flag and calls openMain. The server
 * for a request is captured before it starts, so the saved value is the one that was actually
 * used.
 */
package com.prinetec.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.json.JSONObject

/**
 * Login screen: email/phone + password, or scan the login QR code shown in the website dashboard.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var inputEmail: TextInputEditText
    private lateinit var inputPassword: TextInputEditText
    private lateinit var layoutEmail: TextInputLayout
    private lateinit var layoutPassword: TextInputLayout
    private lateinit var txtError: TextView
    private lateinit var btnLogin: MaterialButton
    private lateinit var progress: ProgressBar
    private lateinit var txtServer: TextView

    /**
     * Changed only through setBusy; startScan and passwordLogin return early while it is true.
     */
    private var busy = false

    /**
     * Registered as a field initializer so the launcher exists before the activity starts. A
     * cancelled scan gives null contents and is ignored.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { handleQr(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)

        // Returns before setContentView, so none of the lateinit views are initialised on this
        // path and nothing may touch them.
        if (prefs.loggedIn) {
            openMain()
            return
        }

        setContentView(R.layout.activity_login)

        inputEmail = findViewById(R.id.inputEmail)
        inputPassword = findViewById(R.id.inputPassword)
        layoutEmail = findViewById(R.id.layoutEmail)
        layoutPassword = findViewById(R.id.layoutPassword)
        txtError = findViewById(R.id.txtError)
        btnLogin = findViewById(R.id.btnLogin)
        progress = findViewById(R.id.progress)
        txtServer = findViewById(R.id.txtServer)

        btnLogin.setOnClickListener { passwordLogin() }
        // Returning true consumes only IME_ACTION_DONE; other actions fall through to default
        // handling.
        inputPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                passwordLogin()
                true
            } else {
                false
            }
        }

        findViewById<View>(R.id.cardQr).setOnClickListener { startScan() }
        txtServer.setOnClickListener { editServer() }

        renderServer()
    }

    private fun renderServer() {
        txtServer.text = "সার্ভার: ${prefs.server.removePrefix("https://").removePrefix("http://")}  ·  পরিবর্তন"
    }

    private fun startScan() {
        if (busy) return
        val opts = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("ওয়েবসাইটের ড্যাশবোর্ডে দেখানো Surokkha Pay QR কোডটি স্ক্যান করুন")
            .setBeepEnabled(false)
            .setOrientationLocked(true)
            .setCaptureActivity(PortraitCaptureActivity::class.java)
        scanner.launch(opts)
    }

    private fun handleQr(raw: String) {
        // Malformed JSON becomes null instead of throwing, so it falls into the rejection branch
        // below.
        val obj = runCatching { JSONObject(raw) }.getOrNull()
        val token = obj?.optString("t").orEmpty()
        val app = obj?.optString("app").orEmpty()
        // Needs a token "t" of at least 16 characters. "app" is optional but must equal "spay"
        // when present. For example, {"t":"abc"} fails on length alone.
        if (obj == null || token.length < 16 || (app.isNotEmpty() && app != "spay")) {
            showError("এটি Surokkha Pay লগইন QR নয়। ড্যাশবোর্ড → Surokkha Pay → \"অ্যাপে লগইন QR\" থেকে স্ক্যান করুন।")
            return
        }

        // A "u" starting with "http" is normalised and used. Anything else, including a missing
        // key (optString gives ""), falls back to the saved server.
        val qrServer = obj.optString("u").takeIf { it.startsWith("http") }?.let { Prefs.normalizeServer(it) }
            ?: prefs.server

        // Compared ignoring case. A different server needs explicit confirmation, because the
        // dialog warns that payment SMS would then go to that server.
        if (!qrServer.equals(prefs.server, ignoreCase = true)) {
            MaterialAlertDialogBuilder(this)
                .setTitle("নতুন সার্ভার")
                .setMessage(
                    "এই QR কোডটি ${qrServer.removePrefix("https://").removePrefix("http://")} সার্ভারের। " +
                        "আপনি কি নিশ্চিত এটি আপনার নিজের ওয়েবসাইট? অচেনা হলে বাতিল করুন — আপনার পেমেন্ট SMS ওই সার্ভারে যাবে।"
                )
                .setPositiveButton("হ্যাঁ, লগইন করুন") { _, _ -> qrLogin(qrServer, token) }
                .setNegativeButton("বাতিল", null)
                .show()
        } else {
            qrLogin(qrServer, token)
        }
    }

    private fun qrLogin(server: String, token: String) {
        setBusy(true)
        // The callback gets a Result; setBusy(false) runs before either branch, so the form is
        // released on success and failure alike.
        Bg.run({ Api(this).qrLogin(server, token) }) { res ->
            setBusy(false)
            res.onSuccess { onLoggedIn(server, it) }
               .onFailure { showError(Api.friendly(it)) }
        }
    }

    private fun passwordLogin() {
        if (busy) return
        // The email is trimmed but the password is not, so spaces inside the password are kept.
        val email = inputEmail.text?.toString()?.trim().orEmpty()
        val password = inputPassword.text?.toString().orEmpty()
        layoutEmail.error = null
        layoutPassword.error = null

        // Errors were cleared above. Only the first empty field gets a message, and no request
        // starts.
        if (email.isEmpty()) { layoutEmail.error = "ইমেইল বা মোবাইল নম্বর দিন"; return }
        if (password.isEmpty()) { layoutPassword.error = "পাসওয়ার্ড দিন"; return }

        val server = prefs.server
        setBusy(true)
        Bg.run({ Api(this).login(server, email, password) }) { res ->
            setBusy(false)
            res.onSuccess { onLoggedIn(server, it) }
               .onFailure { showError(Api.friendly(it)) }
        }
    }

    private fun onLoggedIn(server: String, res: JSONObject) {
        Session.save(this, server, res)
        // Every successful login turns the service setting on, whatever it was before.
        prefs.serviceEnabled = true
        openMain()
    }

    private fun openMain() {
        // "fresh_login" is true on every path, including the already-logged-in shortcut from
        // onCreate.
        startActivity(Intent(this, MainActivity::class.java).putExtra("fresh_login", true))
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // Finishing removes this screen from the back stack, so Back from the main screen does not
        // return here.
        finish()
    }

    /** Lets the user change the server URL. */
    private fun editServer() {
        // Pre-filled with the current server, with the cursor placed at the end.
        val input = EditText(this).apply {
            setText(prefs.server)
            setSingleLine()
            setSelection(text.length)
        }
        val box = FrameLayout(this).apply {
            val pad = Ui.dp(this@LoginActivity, 20f)
            setPadding(pad, Ui.dp(this@LoginActivity, 8f), pad, 0)
            addView(input)
        }
        // Save writes the typed text straight to prefs.server, and Default restores the built-in
        // address; both then re-render the label.
        MaterialAlertDialogBuilder(this)
            .setTitle("সার্ভার ঠিকানা")
            .setMessage("সাধারণত পরিবর্তনের দরকার নেই। QR দিয়ে লগইন করলে ঠিকানা অটো সেট হয়।")
            .setView(box)
            .setPositiveButton("সেভ") { _, _ ->
                prefs.server = input.text.toString(); renderServer()
            }
            .setNeutralButton("ডিফল্ট") { _, _ ->
                prefs.server = Prefs.DEFAULT_SERVER; renderServer()
            }
            .setNegativeButton("বাতিল", null)
            .show()
    }

    private fun setBusy(b: Boolean) {
        busy = b
        btnLogin.isEnabled = !b
        btnLogin.text = if (b) "অপেক্ষা করুন…" else "লগইন করুন"
        progress.visibility = if (b) View.VISIBLE else View.GONE
        // A new attempt hides the old error. Clearing busy leaves visible any error that showError
        // sets afterwards.
        if (b) txtError.visibility = View.GONE
    }

    private fun showError(msg: String) {
        txtError.text = msg
        txtError.visibility = View.VISIBLE
    }
}
