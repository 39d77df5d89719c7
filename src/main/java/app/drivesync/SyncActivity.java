/*
 * Base screen for sync settings whose subclasses set the layout in initContent. That layout must
 * contain sign_out_button and text_descr, since onCreate looks both up right after it. The screen
 * relabels Google's sign-in button as a sign-out control and shows it only when an account is
 * cached. It signs out with DriveSignIn's options and fills the description with a label built
 * from the package name.
 */
package app.drivesync;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlavan.reminder.R;
import com.google.android.gms.common.SignInButton;

public abstract class SyncActivity extends AppCompatActivity implements View.OnClickListener {

    private SignInButton signOutButton;

    /**
     * Capitalises the last segment of the package name, for example "x.y.reminder" gives
     * "Reminder".
     */
    private String getAppName() {
        String[] parts = getPackageName().split("\\.");
        String libraryName = parts[parts.length - 1];
        return Character.toUpperCase(libraryName.charAt(0)) + libraryName.substring(1);
    }

    protected abstract void initContent();

    protected int getDescriptionResId() {
        return R.layout.act_sync_descr;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sign_out_button) {
            com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, DriveSignIn.buildSignInOptions()).signOut();
            // Hides the button as soon as sign-out is requested, without waiting for the returned
            // task to finish.
            signOutButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.sync);

        // Must run before the findViewById calls below, or they find no views.
        initContent();

        signOutButton = findViewById(R.id.sign_out_button);
        signOutButton.setOnClickListener(this);

        // SignInButton shows its own label, so the first TextView child gets the sign-out text
        // instead.
        for (int i = 0; i < signOutButton.getChildCount(); i++) {
            View v = signOutButton.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(R.string.sign_out);
                break;
            }
        }

        StringBuilder descr = new StringBuilder();
        // The description resource is a format string whose placeholder receives the app label,
        // indented by three leading spaces.
        descr.append("   ").append(getString(R.string.pref_sync_description));
        ((TextView) findViewById(R.id.text_descr)).setText(String.format(descr.toString(), "Examplesoft - " + getAppName()));

        // Only ever made visible here; if no account is cached, the visibility set in the layout
        // is kept.
        if (com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this) != null) {
            signOutButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Makes the toolbar's up arrow act like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
