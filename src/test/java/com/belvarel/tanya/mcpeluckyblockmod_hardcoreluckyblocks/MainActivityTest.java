/*
 * Robolectric tests that drive MainActivity through its fragments and check its static archive and
 * copy helpers. start() builds a fresh activity, shown() reads whichever fragment sits in
 * content_frame, and navigate() clicks a button and then advances the fake main-looper clock so
 * the click animation can finish before the fragment is swapped. The install tests write into
 * Environment.getExternalStorageDirectory() and poll the progress bar, sleeping in real time
 * between looper idles. The unpack and copy tests work only inside a JUnit temporary folder.
 */
package com.belvarel.tanya.mcpeluckyblockmod_hardcoreluckyblocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Relative to the external storage root: install must unpack here, and the instruction strings
     * must show it in place of {tanysimaap_n}.
     */
    private static final String FOLDER = "/Download/Minecraft PE/Block Add-on";

    /**
     * JUnit gives each test a new directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by start(), so every test that touches the activity must call start() first.
     */
    private MainActivity activity;

    private void start() {
        // setup() runs the lifecycle through resume, so fragments added during creation are
        // already attached. A second call replaces the field with a brand-new activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Clicks a navigation button and lets its click animation run to the end. */
    private Fragment navigate(int buttonId) {
        activity.findViewById(buttonId).performClick();
        // One second of fake time covers the click animation; the fragment only changes once that
        // animation ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shown();
    }

    private String[] items(Fragment fragment) {
        // The description and instructions fragments both use listview_any_app_faq, and every
        // adapter item must be a String or the cast fails.
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(R.id.listview_any_app_faq)).getAdapter();
        String[] items = new String[adapter.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) adapter.getItem(i);
        }
        return items;
    }

    @Test
    public void startShowsHome() {
        start();
        assertTrue(shown() instanceof MainActivity.tanysimagh);
    }

    @Test
    public void storagePermissionIsAskedOnlyWhenNotGranted() {
        start();
        // With the permission not yet granted, the first start asks for WRITE_EXTERNAL_STORAGE
        // with request code 1.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The grant is made on the application, and the new activity's shadow starts with no
        // request, so null proves that no request was made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void navigationWaitsForTheClickAnimation() {
        start();
        View button = activity.findViewById(R.id.tanysimadesc);
        button.performClick();
        Animation animation = button.getAnimation();
        while (!animation.hasEnded()) {
            assertTrue(shown() instanceof MainActivity.tanysimagh);
            // Runs one posted task at a time, so the home fragment is checked at every step while
            // the animation is still running.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Flushes the tasks still queued after the animation ends, including the fragment swap.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof MainActivity.tanysimadesc);
    }

    @Test
    public void descriptionListsTheFaq() {
        start();
        assertArrayEquals(activity.getResources().getStringArray(R.array.tanysimaf), items(navigate(R.id.tanysimadesc)));
    }

    @Test
    public void instructionsNameTheInstallFolder() {
        start();
        String[] expected = activity.getResources().getStringArray(R.array.tanysimains);
        for (int i = 0; i < expected.length; i++) {
            // For example, "Copy to {tanysimaap_n}" becomes "Copy to /Download/Minecraft PE/Block
            // Add-on".
            expected[i] = expected[i].replace("{tanysimaap_n}", FOLDER);
        }
        String[] items = items(navigate(R.id.tanysimains));
        assertArrayEquals(expected, items);
        // Without this check the arrays could match even if no entry held the placeholder at all.
        assertTrue(String.join("\n", items).contains(FOLDER));
    }

    @Test
    public void screenshotsShowPlaceholders() {
        start();
        ViewGroup screen = (ViewGroup) navigate(R.id.tanysimascr).getView();
        assertTrue(screen.getChildCount() > 0);
        for (int i = 0; i < screen.getChildCount(); i++) {
            // Every child must be an ImageView; a child of any other type fails the cast instead
            // of the null check.
            assertNotNull(((ImageView) screen.getChildAt(i)).getDrawable());
        }
    }

    /** Presses Install and waits until the progress bar is hidden at the last step. */
    private void install() throws InterruptedException {
        navigate(R.id.tanysimain);
        activity.findViewById(R.id.tanysimainst).performClick();
        View bar = activity.findViewById(R.id.tanysimabar);
        // This is real time, not looper time. If the bar never hides, the loop just ends and the
        // caller's asserts report the failure.
        long deadline = System.currentTimeMillis() + 60_000;
        while (bar.getVisibility() != View.GONE && System.currentTimeMillis() < deadline) {
            // Sleeping lets work on other threads finish; idling then runs whatever they posted
            // back to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void installUnpacksTheBundledArchive() throws Exception {
        start();
        install();
        TextView resultPath = activity.findViewById(R.id.tanysimap_r_p);

        File root = Environment.getExternalStorageDirectory();
        assertTrue(new File(root, FOLDER + "/behavior_pack/manifest.json").isFile());
        assertTrue(new File(root, FOLDER + "/resource_pack/manifest.json").isFile());
        // No addon.zip may remain in the parent folder once install is done.
        assertFalse(new File(root, "/Download/Minecraft PE/addon.zip").exists());
        assertEquals(activity.getString(R.string.tanysimainscom), ((TextView) activity.findViewById(R.id.tanysimap_t)).getText().toString());
        // The shown path is relative to the storage root, not absolute.
        assertEquals(FOLDER, resultPath.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tanysimabar).getVisibility());
    }

    @Test
    public void installReportsAFailedCopy() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // createNewFile needs its parent folder to exist, so Download is made first.
        new File(root, "Download").mkdirs();
        // A plain file named Minecraft PE blocks creating FOLDER beneath it, which forces the
        // install to fail. It is created before start() so the activity meets it from the outset.
        assertTrue(new File(root, "Download/Minecraft PE").createNewFile());
        start();
        install();
        assertEquals(activity.getString(R.string.tanysimainsfail), ((TextView) activity.findViewById(R.id.tanysimap_t)).getText().toString());
        // On failure the path line is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.tanysimap_r_p).getVisibility());
    }

    private String zip(String... names) throws IOException {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name as content, so a test can tell which entry landed
                // where.
                out.write(name.getBytes());
            }
        }
        return file.getPath();
    }

    @Test
    public void unpackDropsTheTopFolderAndMakesParents() throws IOException {
        File target = tmp.newFolder();
        // "top/a/b/deep.txt" loses its first segment and lands at target/a/b/deep.txt with a and b
        // created. "plain.txt" has no folder and keeps its name.
        assertTrue(MainActivity.tanysimaunz(zip("top/a/b/deep.txt", "plain.txt"), target.getPath()));
        assertEquals("top/a/b/deep.txt", new String(Files.readAllBytes(new File(target, "a/b/deep.txt").toPath())));
        assertTrue(new File(target, "plain.txt").isFile());
    }

    @Test
    public void unpackRefusesEntriesOutsideTheTargetAndMissingArchives() throws IOException {
        File target = tmp.newFolder("target");
        // Once top is dropped, "../evil.txt" would resolve to the temporary root beside target.
        // The helper must return false and write nothing there.
        assertFalse(MainActivity.tanysimaunz(zip("top/../evil.txt"), target.getPath()));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        // A missing archive gives false rather than an exception.
        assertFalse(MainActivity.tanysimaunz(new File(tmp.getRoot(), "missing.zip").getPath(), target.getPath()));
    }

    @Test
    public void streamToFileWritesTheBytesOrReturnsNull() throws IOException {
        File out = new File(tmp.getRoot(), "copy.bin");
        // On success the helper returns a File equal to the requested path.
        assertEquals(out, MainActivity.tanysimacr_fi(new ByteArrayInputStream("bytes".getBytes()), out.getPath()));
        assertEquals("bytes", new String(Files.readAllBytes(out.toPath())));
        // A parent folder that does not exist makes the helper return null instead of throwing.
        assertNull(MainActivity.tanysimacr_fi(new ByteArrayInputStream(new byte[1]), tmp.getRoot() + "/no/such/dir/f"));
    }
}
