/*
 * Tests the profile list on MainActivity together with NetEditActivity, the editor: creating a
 * profile, backing out with unsaved changes, opening a preset read-only, a refused delete, and
 * rows rebound after the adapter's items are replaced. Each test starts from a MainActivity whose
 * list fills after setup returns. The editor is opened from the start-for-result request that main
 * records, and results are handed back by hand with receiveResult. idle runs queued main-looper
 * tasks after each UI step, so that dialogs and posted list updates exist before they are
 * asserted.
 */
package com.tencent.qnet.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import collector.CollectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    private MainActivity main;
    private ListView list;

    /**
     * Waits up to 200 tries of 50 ms, 10 s in all, for at least one row, and fails if the list is
     * still empty.
     */
    @Before
    public void startMain() throws Exception {
        CollectorServer.ensureStarted();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) main.findViewById(R.id.net_config_list);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(list.getAdapter().getCount() > 0);
        idle();
    }

    @Test
    public void createdProfileJoinsMainList() {
        main.findViewById(R.id.btnAddProfile).performClick();
        // The request is kept because its intent is needed again when the result is delivered back
        // to main.
        IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        NetEditActivity edit = open(req);
        ((EditText) edit.findViewById(R.id.txtProfileName)).setText("Slow lane");
        // Clicking the first parameter row opens a value dialog. After 250 is entered and
        // confirmed, the row's value text must show it.
        View row = ((ListView) edit.findViewById(R.id.listViewEdit)).getChildAt(0);
        row.performClick();
        idle();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dlg.findViewById(R.id.editValue)).setText("250");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("250", ((TextView) row.findViewById(R.id.editTextValue)).getText().toString());

        edit.findViewById(R.id.btn_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Robolectric does not deliver activity results by itself, so the editor's result intent
        // is passed to main here.
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        NetProfile created = null;
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            NetProfile p = ((NetProfileItem) adapter.getItem(i)).getProfile();
            if (p.Name.equals("Slow lane")) created = p;
        }
        assertNotNull(created);
        // Row 0 of the editor maps to the first entry of NetProfile.getSortedList(), so that
        // parameter must hold 250.
        assertEquals(250, created.getParamIntValue(NetProfile.getSortedList().get(0)));
    }

    @Test
    public void backWithUnsavedChangesAsksToSave() {
        main.findViewById(R.id.btnAddProfile).performClick();
        NetEditActivity edit = open(shadowOf(main).getNextStartedActivityForResult());
        ((EditText) edit.findViewById(R.id.txtProfileName)).setText("Changed");
        // A changed name makes back show the save prompt instead of finishing. The negative button
        // then finishes with RESULT_CANCELED.
        edit.onBackPressed();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.msg_save_profile), shadowOf(dlg).getMessage().toString());
        assertFalse(edit.isFinishing());
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

        main.findViewById(R.id.btnAddProfile).performClick();
        NetEditActivity unchanged = open(shadowOf(main).getNextStartedActivityForResult());
        // With nothing changed, back finishes at once with no dialog.
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
    }

    @Test
    public void presetProfileOpensReadOnly() {
        NetProfileItem preset = null;
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount() && preset == null; i++) {
            NetProfileItem item = (NetProfileItem) adapter.getItem(i);
            // Only items that already have a row view can be clicked through their edit button.
            if (item.getProfile().Preset && item.getView() != null) preset = item;
        }
        assertNotNull("a preset row is shown", preset);
        preset.getView().findViewById(R.id.template_edit).performClick();
        NetEditActivity edit = open(shadowOf(main).getNextStartedActivityForResult());

        // Read-only means there is no save button, the name is not focusable, and the first row is
        // disabled both in the adapter and in its view.
        assertNull(edit.findViewById(R.id.btn_save));
        assertFalse(edit.findViewById(R.id.txtProfileName).isFocusable());
        ListView rows = (ListView) edit.findViewById(R.id.listViewEdit);
        assertFalse(rows.getAdapter().isEnabled(0));
        assertFalse(rows.getChildAt(0).isEnabled());
    }

    @Test
    public void deletingSelectedProfileIsRefused() {
        // Clicking row 0 makes it the current selection, which the editor then refuses to delete
        // while the profile stays registered.
        shadowOf(list).performItemClick(0);
        NetProfileItem selected = main.getCurrentSelectedProfile();
        selected.getView().findViewById(R.id.template_edit).performClick();
        NetEditActivity edit = open(shadowOf(main).getNextStartedActivityForResult());

        edit.findViewById(R.id.btn_delete).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.msg_cannot_delete_profile), shadowOf(dlg).getMessage().toString());
        assertFalse(edit.isFinishing());
        assertNotNull(ProposalManager.GetInstance().GetProposalById(selected.getProfile().ID));
    }

    @Test
    public void replacedItemsEditTheProfileEachRowShows() throws Exception {
        // The screen's version check, the download it starts, and the refresh it may bring, are over first.
        idle();
        // A thread's class name starts with these prefixes when it is a subclass declared inside
        // ProposalManager or MainActivity. The loop waits up to 200 times 50 ms for all such
        // threads to end.
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream().map(t -> t.getClass().getName())
                .anyMatch(n -> n.startsWith(ProposalManager.class.getName()) || n.startsWith(MainActivity.class.getName())); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
        List<NetProfile> profiles = ProposalManager.GetInstance().GetProposal();
        // Reversing the list and repeating its first profile puts profiles at positions other than
        // the ones their views were built for, and adds one row beyond the original count.
        Collections.reverse(profiles);
        profiles.add(profiles.get(0));
        List<NetProfileItem> items = new ArrayList<>();
        for (NetProfile p : profiles) {
            items.add(new NetProfileItem(p));
        }
        NetProfileAdapter adapter = (NetProfileAdapter) list.getAdapter();
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        idle();
        assertRowsEdit(profiles);
        // Down to the added row, past the number of rows the list was set up with.
        list.setSelection(profiles.size() - 1);
        idle();
        // After the scroll, a second notify makes the rows now on screen bind again before they
        // are checked.
        adapter.notifyDataSetChanged();
        idle();
        assertRowsEdit(profiles);
    }

    /**
     * Each visible row's edit button must start the editor with the ID of the profile at that
     * row's adapter position, firstVisible + i. A row still holding the profile it was first bound
     * to would send the wrong ID.
     */
    private void assertRowsEdit(List<NetProfile> profiles) {
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).findViewById(R.id.template_edit).performClick();
            assertEquals(profiles.get(list.getFirstVisiblePosition() + i).ID,
                    shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("ID"));
        }
    }

    /**
     * Checks that the request used NetEditActivity.ACTIVITY_CODE and builds the editor with the
     * request's intent, which carries the profile's ID.
     */
    private NetEditActivity open(IntentForResult req) {
        assertEquals(NetEditActivity.ACTIVITY_CODE, req.requestCode);
        NetEditActivity edit = Robolectric.buildActivity(NetEditActivity.class, req.intent).setup().get();
        idle();
        return edit;
    }

    /**
     * Runs every task queued on the main looper up to now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
