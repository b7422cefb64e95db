/*
 * Robolectric tests of the profile screen in registration and edit modes, and of the item picker
 * it opens for profession and specialty. pick() drives a full round trip: it clicks the field,
 * builds the picker from the intent started for a result, filters, chooses or cancels, then hands
 * the picker's code and intent back to the profile screen as the system would.
 * RecordingProfileActivity records whether Back closes the whole task. Stored values are read back
 * through the UserSettings singleton that setUp resets.
 */
package com.norrerix.prognosis.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.ProfileActivity;
import com.norrerix.prognosis.activity.SelectProfileItemActivity;
import com.norrerix.prognosis.logic.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registration and profile: the profession and specialty pickers, the save rules, the terms
 * link and Back in registration mode.
 */
@RunWith(AppTestRunner.class)
public class ProfileScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /** Records whether Back leaves the whole task rather than this screen alone. */
    public static class RecordingProfileActivity extends ProfileActivity {
        /**
         * Set only by finishAffinity; it stays false when Back just finishes this screen.
         */
        boolean leftTask;

        @Override
        public void finishAffinity() {
            leftTask = true;
            // Still calls through, so the activity really finishes as well.
            super.finishAffinity();
        }
    }

    private static Intent registration() {
        // The extra puts the screen into registration mode; the editing tests build it without the
        // extra.
        return new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra(ProfileActivity.REGISTRATION_INTENT_EXTRA, true);
    }

    private static List<String> rows(SelectProfileItemActivity picker) {
        ListView list = picker.findViewById(R.id.items_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Names come from the adapter's items, so headings are included and no row views are
            // built.
            rows.add(((SelectProfileItemActivity.ProfileItem) list.getAdapter().getItem(i)).name);
        }
        return rows;
    }

    /** Taps a picker field, types the filter and taps the row named choice; returns the result code. */
    private static int pick(ProfileActivity profile, int field, String typed, String choice) throws Exception {
        profile.findViewById(field).performClick();
        IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        // Built from the intent the profile screen started, so it receives the same request
        // extras.
        SelectProfileItemActivity picker = Robolectric.buildActivity(SelectProfileItemActivity.class, request.intent).setup().get();
        ((EditText) picker.findViewById(R.id.search_input)).setText(typed);
        ListView list = picker.findViewById(R.id.items_list);
        // A choice absent from the filtered rows, null included, makes the picker finish without
        // choosing, which the caller reads as RESULT_CANCELED.
        int position = rows(picker).indexOf(choice);
        if (position >= 0) {
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        } else {
            picker.finish();
        }
        assertTrue(picker.isFinishing());
        // Hands the picker's code and data to the original request, as the system does when the
        // picker closes.
        shadowOf(profile).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return shadowOf(picker).getResultCode();
    }

    @Test
    public void registrationPicksProfessionAndSpecialtyThenSaves() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, registration()).setup().get();
        View save = profile.findViewById(R.id.save_button);
        // Save stays disabled until both profession and specialty are chosen.
        assertFalse(save.isEnabled());

        // Typing "nur" narrows the list before Nurse is tapped.
        assertEquals(Activity.RESULT_OK, pick(profile, R.id.profession_text, "nur", "Nurse"));
        assertFalse(save.isEnabled());
        assertEquals(Activity.RESULT_OK, pick(profile, R.id.specialty_text, "ortho", "Orthopaedics"));
        assertTrue(save.isEnabled());
        assertEquals("Nurse", ((TextView) profile.findViewById(R.id.profession_text)).getText().toString());
        assertEquals("Orthopaedics", ((TextView) profile.findViewById(R.id.specialty_text)).getText().toString());

        ((EditText) profile.findViewById(R.id.email_input)).setText("nurse@example.com");
        save.performClick();

        assertTrue(profile.isFinishing());
        UserSettings settings = UserSettings.getSharedInstance();
        // Keys are stored rather than display names, so Nurse is saved as nurse.
        assertEquals("nurse", settings.getUserProfessionKey());
        assertEquals("orthopaedics", settings.getUserSpecialtyKey());
        assertEquals("nurse@example.com", settings.getUserEmail());
        // Saving from registration also records the GDPR agreement.
        assertTrue(settings.isGDPRAgreed());
    }

    @Test
    public void pickerListsHeadingsAndFiltersFromTwoLettersIgnoringCase() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, registration()).setup().get();
        profile.findViewById(R.id.specialty_text).performClick();
        SelectProfileItemActivity picker = Robolectric.buildActivity(SelectProfileItemActivity.class,
                shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
        // Headings such as Medicine and Surgery appear among the items; position 0 is a disabled
        // heading.
        List<String> all = Arrays.asList("Medicine", "Cardiology", "Respiratory", "Gastroenterology",
                "Neurology", "Surgery", "General surgery", "Orthopaedics", "Other", "None");
        assertEquals(all, rows(picker));
        ListView list = picker.findViewById(R.id.items_list);
        assertFalse(list.getAdapter().isEnabled(0));
        assertTrue(list.getAdapter().isEnabled(1));

        // The search field is used only after the search button is tapped, and it is then visible.
        TestSupport.withText(picker.getWindow().getDecorView(), picker.getString(R.string.search)).performClick();
        EditText search = picker.findViewById(R.id.search_input);
        assertEquals(View.VISIBLE, search.getVisibility());
        // One letter does not filter, so the whole list stays.
        search.setText("o");
        assertEquals(all, rows(picker));
        // Surrounding spaces are dropped and case is ignored, so "or" matches Respiratory and
        // Orthopaedics. Their headings, Medicine and Surgery, stay above them.
        search.setText(" OR ");
        assertEquals(Arrays.asList("Medicine", "Respiratory", "Surgery", "Orthopaedics"), rows(picker));
        // With no match, nothing is left, headings included.
        search.setText("xyz");
        assertEquals(0, rows(picker).size());
    }

    @Test
    public void cancelledPickerKeepsSaveDisabledAndSaveRefuses() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Outside registration mode, only a profession is chosen, and then the specialty picker is
        // cancelled.
        pick(profile, R.id.profession_text, "", "Doctor");
        assertEquals(Activity.RESULT_CANCELED, pick(profile, R.id.specialty_text, "", null));
        View save = profile.findViewById(R.id.save_button);
        assertFalse(save.isEnabled());

        // Clicking Save has no effect: the screen stays open and no profession is stored.
        save.performClick();
        assertFalse(profile.isFinishing());
        assertNull(UserSettings.getSharedInstance().getUserProfessionKey());
    }

    @Test
    public void termsOpenTheRemoteConfigTermsUrl() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, registration()).setup().get();
        // Clicking the terms text starts a VIEW intent for the terms address.
        TestSupport.withText(profile.getWindow().getDecorView(), profile.getString(R.string.terms_agreement)).performClick();
        Intent terms = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.example.com/terms", terms.getDataString());
    }

    @Test
    public void backLeavesTheAppOnlyInRegistration() throws Exception {
        RecordingProfileActivity registering = Robolectric.buildActivity(RecordingProfileActivity.class,
                registration().setClass(RuntimeEnvironment.getApplication(), RecordingProfileActivity.class)).setup().get();
        // In registration mode, Back calls finishAffinity and closes the whole task.
        registering.onBackPressed();
        assertTrue(registering.leftTask);

        // After registering, a screen opened without the extra shows the saved profile, and Back
        // finishes only this screen.
        TestSupport.register();
        RecordingProfileActivity editing = Robolectric.buildActivity(RecordingProfileActivity.class).setup().get();
        assertEquals("Doctor", ((TextView) editing.findViewById(R.id.profession_text)).getText().toString());
        editing.onBackPressed();
        assertTrue(editing.isFinishing());
        assertFalse(editing.leftTask);
    }
}
