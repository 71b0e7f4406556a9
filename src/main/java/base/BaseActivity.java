/*
 * Subclasses call these protected helpers after setting their layout: setupBaseActivity applies
 * the screenshot setting and the back arrow, the title helpers write to the action bar and the
 * activity, and the message helpers show a toast or a dialog. The many window helpers all end in
 * the same setupWindow(Window) check, and the home item is routed to back navigation.
 */
package base;

import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.renrirel.knownuggetssdk.utils.PrefsStore;

/**
 * The common base of the SDK's screens: the organization's screenshot setting
 * (kn_prevent_screen_shot, stored by PreferenceApplier) on the window, the action bar's title and
 * home button, and a plain message dialog.
 */
public class BaseActivity extends AppCompatActivity {

    /** Blocks screenshots and screen recording of the window when the organization asks for it. */
    protected void setupWindow(Window window) {
        // Read with a default of false, so an absent setting allows screenshots; the flag is only
        // added here, never cleared.
        if (window != null && PrefsStore.getBooleanPref(this, "Knownuggets", "kn_prevent_screen_shot", false)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    protected void setupWindow() {
        setupWindow(getWindow());
    }

    /**
     * setSecureWindow, configureWindow and applyWindowStyle are aliases of setupWindow(Window) and
     * do nothing else.
     */
    protected void setSecureWindow(Window window) {
        setupWindow(window);
    }

    protected void configureWindow(Window window) {
        setupWindow(window);
    }

    protected void applyWindowStyle(Window window) {
        setupWindow(window);
    }

    /** The screen's common setup once its layout is set: window and action bar. */
    protected void setupBaseActivity() {
        setupWindow(getWindow());
        setupActionBar();
    }

    /** The common setup of a screen that offers its usual controls (the PDF viewer outside secure mode). */
    protected void initDefaultViews() {
        setupBaseActivity();
    }

    /** Shows the back arrow on the action bar, if the screen has one. */
    protected void setupActionBar() {
        setupHomeButton();
    }

    protected void setupHomeButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    protected void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
        // The activity title is set too, so it holds even when there is no support action bar.
        setTitle(title);
    }

    protected void setScreenTitle(String title) {
        setToolbarTitle(title);
    }

    /** Colours the status bar with the app's theme colour. */
    protected void applyTheme() {
        setAppTheme(com.renrirel.knownuggetssdk.R.color.app_theme);
    }

    /** Colours the status bar with the colour resource. */
    protected void setAppTheme(int colorRes) {
        // colorRes must be a colour resource id; it is resolved to a colour value first.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
    }

    protected void showMessage(int messageRes) {
        showMessage(getString(messageRes));
    }

    /** A short toast with the text resource (the SCORM screen's download and network messages). */
    public void showToast(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    /** A dialog with the message and an OK button that closes it. */
    protected void showMessage(String message) {
        // Skipped once the screen is finishing, since the dialog would outlive it.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow arrives as android.R.id.home and acts like the back key;
        // returning true marks it handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
