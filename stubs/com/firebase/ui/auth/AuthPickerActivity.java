// Stand-in for FirebaseUI Auth's sign-in picker: the app's picker layout, whose buttons ask for an e-mail and a name and sign that user in.
package com.firebase.ui.auth;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import java.util.List;

public class AuthPickerActivity extends AppCompatActivity {
    static final String EXTRA_LAYOUT = "com.firebase.ui.auth.LAYOUT";
    static final String EXTRA_BUTTON_IDS = "com.firebase.ui.auth.BUTTON_IDS";
    static final String EXTRA_THEME = "com.firebase.ui.auth.THEME";
    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.PROVIDERS";
    // In the order of EXTRA_BUTTON_IDS.
    private static final String[] PROVIDERS = {GoogleAuthProvider.PROVIDER_ID, FacebookAuthProvider.PROVIDER_ID, EmailAuthProvider.PROVIDER_ID};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(intent.getIntExtra(EXTRA_LAYOUT, 0));
        int[] buttonIds = intent.getIntArrayExtra(EXTRA_BUTTON_IDS);
        List<String> available = intent.getStringArrayListExtra(EXTRA_PROVIDERS);
        for (int i = 0; i < PROVIDERS.length; i++) {
            String provider = PROVIDERS[i];
            View button = findViewById(buttonIds[i]);
            // Each button gets a listener only if its id is in the layout and its provider was
            // passed in. Unlike FirebaseUI, which runs the provider's own sign-in, a click here
            // opens a dialog that asks for an e-mail and a name.
            if (button != null && available.contains(provider)) button.setOnClickListener(v -> askUser(provider));
        }
    }

    // A dialog with the e-mail (android.R.id.text1) and display name (android.R.id.text2) fields.
    private void askUser(String provider) {
        EditText email = new EditText(this);
        email.setId(android.R.id.text1);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText name = new EditText(this);
        name.setId(android.R.id.text2);
        name.setHint("Name");
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(email);
        fields.addView(name);
        new AlertDialog.Builder(this).setView(fields)
                .setPositiveButton(android.R.string.ok, (d, w) ->
                        signIn(provider, email.getText().toString().trim(), name.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void signIn(String provider, String email, String name) {
        NetworkInfo network = getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            finishWithError(ErrorCodes.NO_NETWORK);
        } else if (email.isEmpty()) {
            finishWithError(ErrorCodes.UNKNOWN_ERROR);
        } else {
            FirebaseAuth.getInstance().signIn(email, name, provider);
            // Unlike FirebaseUI, whose successful result carries an IdpResponse, no data is
            // returned here, so IdpResponse.fromResultIntent also gives null on success.
            setResult(RESULT_OK);
            finish();
        }
    }

    private void finishWithError(int errorCode) {
        setResult(RESULT_CANCELED, new Intent().putExtra(IdpResponse.EXTRA_ERROR_CODE, errorCode));
        finish();
    }
}
