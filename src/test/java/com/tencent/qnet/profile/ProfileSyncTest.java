/*
 * Drives profile editing through NetEditActivity and checks each change against what the collector
 * server holds for one user, then checks that a fresh ProposalManager downloads it back. Each
 * instance uses a user name made unique by System.nanoTime, so tests sharing the server do not see
 * each other's profiles. freshManager must run before editing: it clears the singleton manager,
 * loads local profiles into a new one and binds it to that user. Server writes finish off the test
 * thread, so waitRemote polls QueryRemoteProposal until a condition holds. The last test checks
 * XmlService's cache write against a profile with no description.
 */
package com.tencent.qnet.profile;

import android.content.Intent;
import android.widget.EditText;

import com.tencent.qnet.R;
import com.tencent.qnet.common.XmlService;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.ui.profile.NetEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import collector.CollectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** A profile saved in the editor reaches the stand-in and comes back on the next download. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSyncTest {
    private final String user = "sync user " + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        CollectorServer.ensureStarted();
    }

    /**
     * Clear makes the next GetInstance return a different manager, as the second test asserts, so
     * pm is fetched again before loading and setting the user.
     */
    private ProposalManager freshManager() {
        ProposalManager pm = ProposalManager.GetInstance();
        pm.GetProposal();
        pm.Clear();
        pm = ProposalManager.GetInstance();
        pm.LoadLocalProposal();
        pm.SetProposalUser(user);
        return pm;
    }

    private Map<String, NetProfile> waitRemote(Predicate<Map<String, NetProfile>> condition) throws Exception {
        // Queries every 100 ms for up to 20 seconds; fail throws, so the trailing null is never
        // returned.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Map<String, NetProfile> remote = PersonalNetProposal.QueryRemoteProposal(user);
            if (condition.test(remote)) {
                return remote;
            }
        }
        fail("timed out");
        return null;
    }

    private void saveInEditor(String id, String name) {
        // An empty "ID" extra opens the editor on a new profile; the saved profile's ID is then
        // read back from the server by its name.
        NetEditActivity editor = Robolectric.buildActivity(NetEditActivity.class,
                new Intent().putExtra("ID", id).putExtra("Select", false)).setup().get();
        ((EditText) editor.findViewById(R.id.txtProfileName)).setText(name);
        editor.findViewById(R.id.btn_save).performClick();
    }

    private static NetProfile byName(Map<String, NetProfile> profiles, String name) {
        return profiles.values().stream().filter(p -> name.equals(p.Name)).findFirst().orElse(null);
    }

    @Test
    public void addUpdateDeleteReachTheServerAndComeBack() throws Exception {
        freshManager();
        saveInEditor("", "lossy 3G");
        NetProfile added = byName(waitRemote(m -> byName(m, "lossy 3G") != null), "lossy 3G");
        NetProfile local = ProposalManager.GetInstance().GetProposalById(added.ID);
        // Every parameter key from getSortedList must hold the same integer locally and on the
        // server.
        for (String key : NetProfile.getSortedList()) {
            assertEquals(key, local.getParamIntValue(key), added.getParamIntValue(key));
        }

        ProposalManager next = freshManager();
        next.DownLoadMyProposals();
        // The download finishes in the background, so this polls the complete flag every 50 ms for
        // up to 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !next.isbDownLoadProposalComplete(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("download timed out");
            }
        }
        assertNotNull(next.GetProposalById(added.ID));

        saveInEditor(added.ID, "lossy 3G, 50% loss");
        waitRemote(m -> m.containsKey(added.ID) && "lossy 3G, 50% loss".equals(m.get(added.ID).Name));

        NetEditActivity editor = Robolectric.buildActivity(NetEditActivity.class,
                new Intent().putExtra("ID", added.ID).putExtra("Select", false)).setup().get();
        editor.findViewById(R.id.btn_delete).performClick();
        // Idling the main looper runs the work queued by the delete click before the server is
        // polled.
        ShadowLooper.idleMainLooper();
        waitRemote(m -> !m.containsKey(added.ID));
        assertEquals(null, ProposalManager.GetInstance().GetProposalById(added.ID));
    }

    @Test
    public void emptyDownloadEndsAndLogoutNeedsNoLoadedProfiles() throws Exception {
        ProposalManager pm = freshManager(); // this user has nothing on the server
        pm.DownLoadMyProposals();
        // Waits until no thread whose class name starts with ProposalManager's, such as its nested
        // thread classes, is alive, because an empty download leaves no completion flag to poll.
        for (long end = System.currentTimeMillis() + 20000; Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().startsWith(ProposalManager.class.getName())); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("download timed out");
            }
        }
        assertFalse(pm.isbDownLoadingProposal());
        // With nothing on the server, the download ends neither in progress nor marked complete.
        assertFalse(pm.isbDownLoadProposalComplete());

        pm.Clear();
        ProposalManager unloaded = ProposalManager.GetInstance();
        unloaded.Clear();
        // Clear on a manager that never loaded profiles still drops it, so GetInstance builds a
        // new one.
        assertNotSame(unloaded, ProposalManager.GetInstance());
    }

    @Test
    public void failedCacheWriteKeepsTheCachedProfiles() {
        XmlService xml = new XmlService();
        List<NetProfile> cached = xml.getProposalParams();
        // Rewriting the cache with its own contents must succeed before the failing write is
        // tried.
        xml.writeProposalParamsToCache(cached);
        NetProfile undescribed = NetProfile.createNew();
        undescribed.Name = "no description";
        undescribed.ID = "undescribed";
        undescribed.UpdateTime = new Date();
        List<NetProfile> more = new ArrayList<>(cached);
        more.add(undescribed);
        try {
            // The added profile has a name, ID and update time but no description, and writing it
            // must throw.
            xml.writeProposalParamsToCache(more);
            fail("the write reported success");
        } catch (RuntimeException expected) {
        }
        // The failed write leaves the cached list at its old size; deleteTemplateXml then deletes
        // the template XML.
        assertEquals(cached.size(), xml.getProposalParams().size());
        xml.deleteTemplateXml();
    }
}
