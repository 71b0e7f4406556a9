/*
 * Reads the organization's color string from shared preferences, works out whether it is dark, and
 * picks the text color, status-bar icon style and action-bar up icon to match. getOrgColor
 * supplies the color that setTextColorForTheme passes to isDarkColor to choose between the dark
 * and light branches.
 */
package app.theme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

public abstract class ColorUtils {


    /**
     * The preference key is the stored "current_db_key" value with "current_org_color" appended,
     * so each stored db key has its own color. When no color is stored the result is "#ffffff",
     * which isDarkColor rates light.
     */
    public static String getOrgColor(Context context) {

        String dbKey = PrefsStore.getStringPref(context, "Knownuggets",
                "current_db_key", "");
        return PrefsStore.getStringPref(context, "Knownuggets",
                dbKey+ "current_org_color", "#ffffff");

    }


    public static void setTextColorForTheme(Context context, TextView view){
        if (context == null){
            return;
        }

        String theme= getOrgColor(context);
        if (view == null){
            return;
        }
        // Light colors also switch the status bar to dark icons and swap the up indicator. A
        // failure in the action-bar step only prints a stack trace.
        if (isDarkColor(theme)) {
            view.setTextColor(context.getResources().getColor(ColorIds.textOnDarkTheme));
        } else {
            view.setTextColor(context.getResources().getColor(ColorIds.textOnLightTheme));
            ((Activity)context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            try{
                if(((AppCompatActivity)context).getSupportActionBar()!=null)
                    ((AppCompatActivity)context).getSupportActionBar().setHomeAsUpIndicator(DrawableIds.actionBarIconOnLightTheme);
            }catch (Exception e){
                e.printStackTrace();
            }   }

    }

    public static boolean isDarkColor(String color) {
        try{
            double darkness;
            // Bare hex such as "ff0000" gets a "#" so parseColor accepts it; that red gives
            // darkness ≈ 0.70, so it counts as dark.
            if(!color.contains("#")){
                color = "#"+color;
            }
            int x = Color.parseColor(color);
            // Darkness is one minus weighted luminance over 255: "#ffffff" gives 0 (light) and
            // "#808080" gives 1 - 128/255 ≈ 0.50 (dark). Any color whose weighted luminance is
            // above 178.5 counts as light.
            darkness = 1-(0.299*Color.red(x) + 0.587*Color.green(x) + 0.114*Color.blue(x))/255;
            if(darkness<0.3){
                return false; // It's a light color
            }else{
                return true; // It's a dark color
            }
        }catch (Exception e){
            LogInstrumentation.d("unknowColor",""+color);
            e.printStackTrace();
            return false;
        }

    }
}
