/*
 * Shows a screen that installs an add-on archive bundled in the app's assets and lets the user
 * switch between fragments for home, screenshots, description and instructions. Every button tap
 * plays a click animation, and when it ends an interstitial ad is shown and the chosen fragment
 * replaces the content frame. The install button instead starts a background thread that steps a
 * progress bar over about 25 seconds. At the first step it copies the asset archive into the
 * Downloads "Minecraft PE" folder, unzips it into a folder named after the app's label and deletes
 * the copy. At the last step it reports the outcome stored in installFailed.
 */
package com.belvarel.tanya.mcpeluckyblockmod_hardcoreluckyblocks;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends AppCompatActivity {

    /**
     * Loaded in onCreate, reloaded by its listener after a failed load or a close, and shown at
     * the end of every click animation.
     */
    InterstitialAd interstitialAd;
    /**
     * Set by onClick and committed to R.id.content_frame only when the click animation ends, so
     * the swap waits for the animation.
     */
    Fragment currentFragment = null;
    AdView adView;
    /**
     * Written at progress step 1 and read at step 100, both inside runOnUiThread callbacks, so the
     * two accesses happen on the UI thread in that order.
     */
    boolean installFailed;

    /**
     * Extracts every entry of _zipFile under _targetLocation and returns true. Any IOException
     * returns false, whether from reading, creating folders or the outside-target check. Entries
     * already written before the failure stay on disk.
     */
    public static Boolean tanysimaunz(String _zipFile, String _targetLocation) {

        ZipInputStream zin = null;
        try {
            FileInputStream fin = new FileInputStream(_zipFile);
            zin = new ZipInputStream(new BufferedInputStream(fin));
            // The canonical form resolves ".." and links. The prefix ends with a separator, so a
            // target "/d/pack" does not accept "/d/pack2/x".
            String targetPath = new File(_targetLocation).getCanonicalPath();
            String targetPrefix = targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator;
            ZipEntry zipEntry;
            //while there are files to process
            int DEFAULT_BUFFER_SIZE = 8196;
            byte[] bBuf = new byte[DEFAULT_BUFFER_SIZE];
            while((zipEntry = zin.getNextEntry()) != null) {
                // strip the top-level folder from the entry path
                String pathName = zipEntry.getName();
                // For "pack/textures/a.png" this gives "textures/a.png". A name with no slash has
                // indexOf -1, so substring(0) keeps the whole name.
                pathName = pathName.substring(pathName.indexOf("/") + 1);
                File newFile = new File(_targetLocation, pathName);
                String newPath = newFile.getCanonicalPath();
                // A top-level folder entry like "pack/" becomes "" and resolves to the target
                // itself, which is allowed. A name that climbs out with ".." aborts the whole
                // extraction.
                if (!newPath.equals(targetPath) && !newPath.startsWith(targetPrefix)) {
                    throw new IOException("Entry is outside of the target folder: " + zipEntry.getName());
                }

                // A directory entry needs only itself created. A file entry needs its parent,
                // since zip archives may omit explicit directory entries.
                File parent = zipEntry.isDirectory() ? newFile : newFile.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new FileNotFoundException("Invalid path: " + parent.getAbsolutePath());
                }

                if (zipEntry.isDirectory()) {
                    continue;
                }

                // An existing file at this path is overwritten. ZipInputStream.read returns -1 at
                // the end of the current entry, so the inner loop copies exactly one entry.
                FileOutputStream fos = new FileOutputStream(newFile);
                try {
                    int nBufBytesRead = 0;
                    while ((nBufBytesRead = zin.read(bBuf)) != -1) {
                        fos.write(bBuf, 0, nBufBytesRead);
                    }
                } finally {
                    fos.close();
                }
            }
            return true;

        } catch(IOException ex) {
            return false;
        }
        finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    /**
     * Copies inputStream into outputFile and returns that File, or null when an IOException
     * occurs. The input stream is closed in the finally block whether the copy succeeds or not.
     */
    public static File tanysimacr_fi(InputStream inputStream, String outputFile) {
        try {
            File f = new File(outputFile);
            OutputStream outputStream = new FileOutputStream(f);
            try {
                byte buffer[] = new byte[1024];
                int length = 0;

                // read returns -1 at end of stream, which ends the loop. A zero count only occurs
                // for an empty buffer, which cannot happen with this 1024-byte array.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            } finally {
                outputStream.close();
            }

            return f;
        } catch (IOException e) {
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Banner ad loaded once per activity creation.
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        // The home fragment is the first content shown.
        currentFragment = new tanysimagh();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, currentFragment).commit();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.tanysimaa_p_b));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // Asks for write access to external storage at startup, because the install step writes
        // into the public Downloads folder.
        tanysimacheck();

        // Reloading after a failed load or a close keeps a fresh interstitial ready for the next
        // click's show().
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                //load new ad
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                interstitialAd.loadAd(adRequest);
            }

            @Override
            public void onAdClosed() {
                //load new ad
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                interstitialAd.loadAd(adRequest);
            }
        });
    }

    /**
     * Picks the fragment for the tapped view's id, or starts the install for the install button.
     * In the install case currentFragment keeps its previous value, so the post-animation
     * replacement reuses the fragment already chosen.
     */
    public void onClick (final View v) {
        Animation clickAnimation = AnimationUtils.loadAnimation(this, R.anim.tanysimas);
        v.startAnimation(clickAnimation);

        switch(v.getId()){
            case R.id.tanysimagh:
                currentFragment = new tanysimagh();
                break;
            case R.id.tanysimain:
                currentFragment = new tanysimain();
                break;
            case R.id.tanysimadesc:
                currentFragment = new tanysimadesc();
                break;
            case R.id.tanysimascr:
                currentFragment = new tanysimascr();
                break;
            case R.id.tanysimains:
                currentFragment = new tanysimains();
                break;
            case R.id.tanysimainst:

                // The bar is made visible here and hidden again at step 100.
                final ProgressBar progressBar = findViewById(R.id.tanysimabar);
                progressBar.setVisibility(View.VISIBLE);

                final String  archiveName = getResources().getString(R.string.tanysimaar_n);

                // Same file as checkDir + "/" + archiveName, which is the path handed to the
                // unzip. The copy written here is therefore the archive that gets extracted.
                final File archive_copy = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS +"/Minecraft PE/" + archiveName);

                // Only timing runs on this thread; view changes at steps 1 and 100 are posted to
                // the UI thread.
                Thread install = new Thread(new Runnable() {
                    public void run() {

                        // The app's visible label names the target folder, matching the path shown
                        // by the instructions fragment.
                        String appName = getApplicationContext().getApplicationInfo().loadLabel(getApplicationContext().getPackageManager()).toString();

                        final File checkDir = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS +"/Minecraft PE");
                        final File unpackDir = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS +"/Minecraft PE/" + appName);
                        // A display path without the storage root, shown to the user after a
                        // successful install.
                        final File addonPath = new File("/" + Environment.DIRECTORY_DOWNLOADS +"/Minecraft PE/" + appName);
                        // progress runs from 1 to 100; the archive is unpacked at step 1
                        for (int i = 0; i < 100; ) {
                            try {
                                Thread.sleep(250);
                                i++;
                                progressBar.setProgress(i);
                                // Copied into a final local because the posted Runnable needs the
                                // value of this iteration, not the changing loop counter.
                                final int step = i;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView progressText = findViewById(R.id.tanysimap_t);
                                        TextView resultPath = findViewById(R.id.tanysimap_r_p);
                                        switch(step){

                                            // The copy and unpack run inside runOnUiThread, so
                                            // they block the UI thread at step 1. If either
                                            // fails, step 100 reports the failure.
                                            case 1:

                                                progressText.setVisibility(View.VISIBLE);

                                                progressText.setText(getResources().getString(R.string.tanysimasinst));

                                                if (!unpackDir.exists()) {

                                                    unpackDir.mkdirs();

                                                }

                                                AssetManager am = getApplicationContext().getAssets();
                                                InputStream inputStream = null;
                                                try {
                                                    // If opening the asset fails, inputStream stays null
                                                    // and is still passed to the copy below.
                                                    inputStream = am.open(archiveName);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                // The || short-circuits, so the unzip is skipped
                                                // when the copy returned null. Either failure sets
                                                // installFailed to true for step 100.
                                                installFailed = tanysimacr_fi(inputStream, archive_copy.toString()) == null
                                                        || !tanysimaunz(checkDir.toString() + "/" + archiveName, unpackDir.toString());
                                                // The temporary archive is deleted whether or not
                                                // the install succeeded. Extracted files stay in
                                                // unpackDir.
                                                archive_copy.delete();
                                                break;

                                            case 100:
                                                progressText.setText(getResources().getString(installFailed ? R.string.tanysimainsfail : R.string.tanysimainscom));
                                                progressBar.setVisibility(View.GONE);
                                                // The target path is shown only on success. On
                                                // failure only the failure text remains.
                                                resultPath.setVisibility(installFailed ? View.GONE : View.VISIBLE);

                                                resultPath.setText(addonPath.toString());
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                install.start();
                break;
        }

        // The animation starts on a later frame, so a listener attached after startAnimation still
        // receives onAnimationEnd on the UI thread.
        clickAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Shown on every click, including the install button, before the fragment swap.
                interstitialAd.show();

                FragmentManager fragmentManager = getSupportFragmentManager();
                // Replaces whatever occupies the content frame with the fragment chosen in the
                // switch above.
                fragmentManager.beginTransaction().replace(R.id.content_frame, currentFragment).commit();
            }
        });

    }

    /**
     * Requests the storage permission only when it is not already granted, using request code 1.
     */
    public void tanysimacheck() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestStoragePermission(1, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }
    }

    /**
     * Both branches make the same system request for the single given permission and request code.
     */
    private void requestStoragePermission(int requestCode, String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                permission)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
        }
    }

    /**
     * Home fragment
     */
    public static class tanysimagh extends Fragment {

        ListView mListView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // inflate the layout for this fragment
            return inflater.inflate(R.layout.tanysimaa_in, container, false);
        }
    }

    public static class tanysimain extends Fragment {

        ListView mListView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // inflate the layout for this fragment
            return inflater.inflate(R.layout.tanysimag_i, container, false);
        }
    }

    /**
     * Screenshots fragment
     */
    public static class tanysimascr extends Fragment {

        ListView mListView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // inflate the layout for this fragment
            return inflater.inflate(R.layout.tanysimag_s, container, false);
        }
    }

    /**
     * Description and FAQ fragment
     */
    public static class tanysimadesc extends Fragment {

        ListView mListView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.tanysimad_l, container, false);

            // Each string of this array becomes one row in the list, using the item layout and its
            // Itemname text view.
            String myStrings[] = getResources().getStringArray(R.array.tanysimaf);

            mListView = rootView.findViewById(R.id.listview_any_app_faq);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.tanysimaa_it, R.id.Itemname, myStrings);
            mListView.setAdapter(adapter);
            // The list is set not focusable, so it does not take focus from other views in the
            // layout.
            mListView.setFocusable(false);
            return rootView;
        }
    }

    /**
     * Instructions fragment
     */
    public static class tanysimains extends Fragment {

        ListView mListView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.tanysimad_l, container, false);

            // Same label-based folder name that the install thread extracts into.
            String appName = getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString();

            String minecraftFolderName = "Minecraft PE";
            // Built the same way as the install thread's addonPath, so the instructions name the
            // folder reported after install.
            File addonPath = new File("/" + Environment.DIRECTORY_DOWNLOADS +"/" + minecraftFolderName + "/" + appName);

            String[] myStrings = getResources().getStringArray(R.array.tanysimains);


            // Replaces the "{tanysimaap_n}" placeholder in each instruction line with the add-on
            // path. Lines without the placeholder are left unchanged.
            for (int i = 0; i < myStrings.length; i++) {
                myStrings[i] = myStrings[i].replace("{tanysimaap_n}", addonPath.toString());
            }

            mListView = rootView.findViewById(R.id.listview_any_app_faq);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.tanysimaa_it, R.id.Itemname, myStrings);
            mListView.setAdapter(adapter);
            mListView.setFocusable(false);
            return rootView;
        }
    }
}
