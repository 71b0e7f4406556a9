/*
 * Displays a nugget's title and HTML notes, taken from the "nugget" serializable extra, and closes
 * at once if the intent, its extras or the nugget is missing. The notes are rendered first as they
 * stand. If the nugget has hotwords, their values are fetched asynchronously behind a progress
 * dialog, and the notes are then rendered again with each {name} placeholder replaced by its
 * value. Link taps in the notes go through UrlLinkMovementMethod to openLink, which posts the URL
 * on the EventBus and finishes.
 */
package com.renrirel.knownuggetssdk.activities;

import bolts.Continuation;
import bolts.Task;
import org.greenrobot.eventbus.EventBus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;


import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.bus.events.LinkMovementEvent;
import com.renrirel.knownuggetssdk.customViews.UrlLinkMovementMethod;
import com.renrirel.knownuggetssdk.modelClasses.HotwordCollection;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Typefaces;
import com.renrirel.knownuggetssdk.utils.Config;

import base.BaseActivity;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextNotesActivity extends BaseActivity{
    private TextView titleView;
    private TextView notesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAppTheme(R.color.app_theme);
        setContentView(R.layout.activity_text_notes);
        initViews();
        Intent intent=getIntent();
        if (intent!=null) {
            Bundle bundle=intent.getExtras();
            if (bundle!=null) {
                Nugget nugget = (Nugget) bundle.getSerializable("nugget");
                if (nugget != null) {
                    showNugget(nugget);
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void showNugget(final Nugget nugget) {
        // A null or empty name leaves the title view as laid out. A failure loading the font keeps
        // the default typeface.
        if (nugget.getName() != null && !nugget.getName().isEmpty()) {
            titleView.setText(nugget.getName());
            try {
                titleView.setTypeface(Typefaces.get(this, Config.FONT_REGULAR));
            } catch (Exception e) {

            }
        }
        String notes = "";
        // <del> tags become <strike>, which Html.fromHtml renders as strikethrough; for example,
        // "<del>old</del>" becomes "<strike>old</strike>". Null notes throw here and fall back to
        // an empty string.
        try {
            notes = nugget.getNotes();
            notes = notes.replace("<del>", "<strike>");
            notes = notes.replace("</del>", "</strike>");
        } catch (Exception e) {
            e.printStackTrace();
            notes = "";
        }
        notesView.setText(Html.fromHtml(notes, Html.FROM_HTML_MODE_LEGACY));
        // The first render stays visible if the fetch yields no collection; the dialog is
        // dismissed either way.
        if (nugget.getHotwords().size()>0) {
            final ProgressDialog progressDialog=new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.fetching_hotword_values));
            progressDialog.show();
            Helper.getHotWords(this,nugget.getKey()).continueWith(new Continuation(){
                @Override
                public Object then(Task task) throws Exception {
                    HotwordCollection hotwordCollection= (HotwordCollection) task.getResult();
                    if (hotwordCollection == null) {
                        progressDialog.dismiss();
                        return null;
                    }
                    // Each key maps to whatever getValueByKey returns, possibly null. Null values
                    // are skipped below, so their placeholders stay in the text.
                    HashMap<String,String> hotwords=new HashMap<>();
                    for (String key:nugget.getHotwords()) {
                        hotwords.put(key,hotwordCollection.getValueByKey(key));
                    }
                    // Replaces each {hotword} placeholder in the notes with its value
                    Pattern pattern = Pattern.compile("\\{([^\\}]+)\\}");
                    // Matching runs over the original notes while replacements go into a separate
                    // copy, so the matcher's positions stay valid. The pattern matches an opening
                    // brace, one or more non-brace characters, then a closing brace.
                    Matcher matcher = pattern.matcher(nugget.getNotes());
                    String note = nugget.getNotes();
                    while (matcher.find()) {
                        // Strips the braces from the whole match; for example, "{site}" gives the
                        // key "site". String.replace then swaps every occurrence of "{site}" at
                        // once, so repeated placeholders are all handled.
                        String hotword=matcher.group().replace("{","");
                        hotword=hotword.replace("}","");
                        String value=hotwords.get(hotword);
                        if (value != null) {
                            note=note.replace(matcher.group(),value);
                        }
                    }
                    notesView.setText(Html.fromHtml(note, Html.FROM_HTML_MODE_LEGACY));
                    progressDialog.dismiss();
                    return null;
                }
            });

        }
        // Link handling is attached whether or not hotwords are being fetched.
        if (notesView != null) {
            setLinkMovementMethod(notesView);
        }
    }

    /**
     * The URL is not opened here. It only travels on the default EventBus, and this screen
     * finishes right after posting it.
     */
    private void openLink(String uri) {
        LinkMovementEvent linkMovementEvent = new LinkMovementEvent();
        linkMovementEvent.setUrl(uri);
        EventBus.getDefault().post(linkMovementEvent);
        TextNotesActivity.this.finish();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_text);
        notesView = (TextView) findViewById(R.id.notes_text);
    }


    private void setLinkMovementMethod(TextView view) {
        // INSTANCE is a static field, so the listener set below goes on that one shared object.
        UrlLinkMovementMethod movementMethod = UrlLinkMovementMethod.INSTANCE;
        view.setMovementMethod(movementMethod);
        movementMethod.setOnUrlClickListener(new UrlLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClicked(String uri) {
                openLink(uri);
            }
        });
    }
}
