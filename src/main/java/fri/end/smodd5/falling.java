/*
 * Detail screen for one item. It finds the entry whose title equals the "title" intent extra in
 * Dba_Helper's full list, then shows that entry's asset image, title and description. It also
 * offers a favourite toggle and a two-step install button. The install button first needs
 * write-storage permission. It then copies the asset named by the entry's "file" key into public
 * Downloads and relabels itself after a fixed delay, and a tap while the label equals the install
 * string opens that file in a fixed external app, or opens the store page when that app is absent.
 * Favourite state is read from and written to Dba_Helper, keyed by title. A one-shot layout
 * listener lets the scroll view wrap its content when everything fits.
 */
package fri.end.smodd5;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;

import fri.end.smodd5.bazka.Dba_Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class falling extends AppCompatActivity {

    /**
     * Stays null when no entry matches. Later steps that read it throw, and their catch blocks
     * swallow the error, so the screen shows layout defaults and install does nothing useful.
     */
    JSONObject dba_selected = null;
    ImageView dba_selImage;
    ImageView dba_selFav;
    TextView dba_selTitle;
    TextView dba_selDesc;
    TextView dba_installText;
    LinearLayout dba_selInstall;
    Intent importIntent;
    /**
     * Delay in milliseconds before the install label returns; 3000 means 3 seconds.
     */
    int loadingTime = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dba_activity_view);

        dba_selImage = findViewById(R.id.dba_sel_image);
        dba_selFav = findViewById(R.id.dba_sel_fav);
        dba_selTitle = findViewById(R.id.dba_sel_title);
        dba_selDesc = findViewById(R.id.dba_sel_desc);
        dba_installText = findViewById(R.id.dba_install_text);
        dba_selInstall = findViewById(R.id.dba_sel_install);

        try {
            String title = getIntent().getStringExtra("title");
            // A missing or empty extra skips the lookup. The loop has no break, so with duplicate
            // titles the last match wins.
            if (title!=null && !title.isEmpty()) {
                ArrayList<JSONObject> al = Dba_Helper.getInstance(this).dba_getAll();
                for (int i = 0; i < al.size(); i++) {
                    try {
                        // An entry without a "title" key only prints its JSONException, and the
                        // loop goes on to the next entry.
                        if (al.get(i).getString("title").equals(title)) {
                            dba_selected = al.get(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (dba_selected!=null) {
                Picasso.get().load("file:///android_asset/backorder/"+dba_selected.getString("image")).into(dba_selImage);
                dba_selTitle.setText(dba_selected.getString("title"));
                dba_selDesc.setText(dba_selected.getString("desc"));
            }
        } catch (Exception e) {
        }

        dba_selInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Checked on each tap. Without the permission, the tap only requests it with
                    // code 333 and returns, so the user has to tap again after granting it.
                    int permissionCheck = ContextCompat.checkSelfPermission(falling.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(falling.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                333);
                        return;
                    }
                    // The first tap copies the file, the next one (once the label is back) installs it
                    String currentLabel = dba_installText.getText().toString();
                    // The label decides the step, so the text set in dba_copyFile and by its
                    // delayed runnable acts as the state of the two-step flow.
                    String installLabel = getResources().getString(R.string.ustanovi);
                    if (currentLabel.equals(installLabel)) {
                        dba_install();
                    } else {
                        dba_copyFile();
                    }
                }
        });

        dba_updateFavImage();
        dba_selFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles membership in favourites, matched by title, and switches the icon to the
                // new state. Without a matched item the tap does nothing.
                if (dba_selected == null) {
                    return;
                }
                Dba_Helper favHelper = Dba_Helper.getInstance(falling.this);
                ArrayList<JSONObject> alF = favHelper.dba_getFavs();
                boolean isFav = false;
                // Scans every favourite with no break; a title match anywhere marks the item as a
                // favourite.
                for (int i = 0; i < alF.size(); i++) {
                    try {
                        if (alF.get(i).getString("title").equals(dba_selected.getString("title"))) {
                            isFav = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if (isFav) {
                        // If the helper call throws, the catch below skips the icon change, so the
                        // icon keeps its previous state.
                        favHelper.dba_removeFromFav(dba_selected.getString("title"));
                        dba_selFav.setImageResource(R.drawable.view_fav_def);
                    } else {
                        favHelper.dba_addToFav(dba_selected.getString("title"));
                        dba_selFav.setImageResource(R.drawable.view_fav_active);
                    }
                } catch (Exception e) {
                }
            }
        });

        final ScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed before any work, so the check runs only after the first layout pass.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                LinearLayout scrollContent = findViewById(R.id.scroll_content);
                int contentMeasuredHeight = scrollContent.getHeight();
                // Example: a 1000 px scroll view with 20 px top and bottom padding and 900 px of
                // content gives 1000 >= 940, so the view is switched to wrap content.
                boolean fits = scrollView.getHeight() >= contentMeasuredHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom();
                // When the content fits, let the scroll view wrap its content
                if (fits) {
                    // Replaces the layout params with full width and WRAP_CONTENT height, so the
                    // scroll view shrinks to its content.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    scrollView.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Called once from onCreate, after dba_selected is resolved. With a null selection and a
     * non-empty favourites list, the title read throws, the outer catch takes it, and the icon
     * keeps its layout default.
     */
    void dba_updateFavImage() {
        try {
            ArrayList<JSONObject> alF = Dba_Helper.getInstance(this).dba_getFavs();
            boolean isFav = false;
            for (int i = 0; i < alF.size(); i++) {
                try {
                    if (alF.get(i).getString("title").equals(dba_selected.getString("title"))) {
                        isFav = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (isFav) {
                dba_selFav.setImageResource(R.drawable.view_fav_active);
            } else {
                dba_selFav.setImageResource(R.drawable.view_fav_def);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reached only after a copy, because the label becomes the install string only through the
     * delayed runnable in dba_copyFile.
     */
    private void dba_install() {
        PackageManager pm = getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the target package is not
            // installed, which sends the user to its store page and then finishes this screen.
            pm.getPackageInfo("com.mojang.minecraftpe", 0);
        } catch (PackageManager.NameNotFoundException e1) {
            try {
                // A device with no handler for the market scheme throws here, and the catch falls
                // back to the https store URL.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mojang.minecraftpe")));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe")));
            }
            finish();
        }
        try {
            // Builds the same Downloads path that dba_copyFile writes, so install opens the file
            // that was just copied.
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + dba_selected.getString("file");
            File file = new File(filePath);
            if (file.exists()) {
                // From Android N on, a file URI can't be shared with another app, so a
                // FileProvider content URI under the authority packageName + ".provider" is used,
                // with a read grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    importIntent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(this, getPackageName()+".provider", file));
                    importIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    importIntent = new Intent(Intent.ACTION_VIEW);
                    importIntent.setData(Uri.fromFile(file));
                }
                // An explicit component sends the file straight to that app's activity. A failed
                // start is swallowed by the catch, so nothing visible happens.
                importIntent.setComponent(new ComponentName("com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity"));
                startActivity(importIntent);
            }
        } catch (Exception e) {
        }
    }

    private void dba_copyFile() {
        // Disables the button and shows the loading text. The Handler is created on the main
        // thread and its runnable can only run after this method returns, so the label changes
        // back after the synchronous copy below is done.
        dba_selInstall.setEnabled(false);
        dba_installText.setText(R.string.gruzitsa);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dba_selInstall.setEnabled(true);
                dba_installText.setText(R.string.ustanovi);
            }
        }, loadingTime);

        try {
            // Deletes any earlier copy first. A missing selection or key only prints the
            // exception.
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + dba_selected.getString("file");
            File fdelete = new File(filePath);
            fdelete.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        File downloadsDir = new File(path);

        try {
            // Creates the Downloads directory if it is missing, so the output stream below has a
            // parent.
            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs();
            }
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = getAssets().open("backorder/"+dba_selected.getString("file"));
                File file = new File(downloadsDir, dba_selected.getString("file"));
                outputStream = new FileOutputStream(file);
                // Copies in 1024-byte chunks until read returns -1 at the end of the asset; each
                // write uses len, so a short final chunk is not padded.
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf))!=-1) {
                    outputStream.write(buf, 0, len);
                }
                inputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only forwards to super, so a grant does not restart the copy; the next tap on the install
     * button does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The View parameter gives it the click-handler signature; it only closes the screen.
     */
    public void back(View v) {
        finish();
    }
}
