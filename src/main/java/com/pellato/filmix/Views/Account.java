/*
 * Shows the user name stored in Settings. The logout button clears every stored credential and the
 * HTTP client's cookies, then closes the screen. Only a theme string containing "Dark" changes the
 * theme; any other value keeps the activity's default.
 */
package com.pellato.filmix.Views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pellato.filmix.Helpers.IonReset;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * The logged-in account: shows the stored user name and logs out.
 */
public class Account extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setTitle(R.string.account);
        ((TextView) findViewById(R.id.account_user_name)).setText(Settings.USER_NAME.get(this));
    }

    /** Forgets the stored user and its cookies, then closes the screen. */
    public void on_logout_clicked(View view) {
        // The user flag and all four user strings are reset, so nothing from the old login is
        // left. The name, login, password and hash are overwritten with empty strings, not
        // removed.
        Settings.HAS_USER.set(this, false);
        Settings.USER_NAME.set(this, "");
        Settings.USER_LOGIN.set(this, "");
        Settings.USER_PASS.set(this, "");
        Settings.USER_HASH.set(this, "");
        IonReset.RemoveCookies(this);
        Toast.makeText(this, R.string.account_logged_out, Toast.LENGTH_SHORT).show();
        // The toast is shown before finish(), so it stays visible after the screen closes.
        finish();
    }
}
