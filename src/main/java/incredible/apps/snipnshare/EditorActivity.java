/*
 * Shows a freshly captured snip by id: it looks the file up, renders the image over a blurred copy
 * of itself and offers retake, share, copy-link and close buttons. onCreate greys out the buttons
 * through onLoadingStart, then uploadImage starts the image load, writes "DISABLED_ERROR" as the
 * file's link and re-enables the buttons through onLoadingDone. The broadcast receiver handles
 * upload results by filling generatedUrl, which gates copy-link and the share-link and open-link
 * menu entries. Image decoding runs on a background thread and returns to the main thread through
 * mHandler.
 */
package incredible.apps.snipnshare;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.db.SnapFile;
import incredible.apps.snipnshare.utils.AdHelper;
import incredible.apps.snipnshare.utils.PhotoUtils;
import incredible.apps.snipnshare.utils.Utils;

import java.security.MessageDigest;

public class EditorActivity extends Activity {

    /**
     * Bound to the main looper so background decode results can touch views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Enabled icon tint on the light theme; the dark theme clears the filter instead.
     */
    private static final int COLOR_LIGHT = 0xFF626262;
    private ImageButton ibRetake, ibShare, ibCopyLink, ibClose;
    private TextView messageText;
    private AdHelper mAdHelper;
    /**
     * Null until an UPLOAD_SUCCESS broadcast arrives; every link action reads or checks it.
     */
    private String generatedUrl = null;
    /**
     * The image now shown; the receiver compares broadcast URIs with it and the share menu sends
     * it.
     */
    private Uri imageUri;
    /**
     * onDestroy unregisters mReceiver only when this is true.
     */
    private boolean registerd = false;
    /**
     * The lighter disabled color is set in onCreate when the theme is light.
     */
    private int colorDisabled = 0xFF626262;

    /**
     * NEW_TASK lets this be started from a context that is not an activity. The id names the snip
     * that onCreate looks up.
     */
    public static Intent getIntent(Context context, String id) {
        return new Intent(context, EditorActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("id", id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setTheme must run before setContentView for the theme to apply, and colorDisabled must
        // be set before onLoadingStart reads it.
        if (SnipperApp.isLight) {
            setTheme(R.style.AppThemeTransparentLight);
            colorDisabled = 0xFFA0A0A0;
        }
        setContentView(R.layout.activity_editor);


        mAdHelper = new AdHelper(this);

        ibRetake = (ImageButton) findViewById(R.id.ib_retake);
        ibShare = (ImageButton) findViewById(R.id.ib_share);
        ibCopyLink = (ImageButton) findViewById(R.id.ib_copylink);
        ibClose = (ImageButton) findViewById(R.id.ib_close);

        messageText = (TextView) findViewById(R.id.link);

        // Buttons start disabled; uploadImage enables them again, unless the id is unknown and the
        // screen finishes.
        onLoadingStart();

        uploadImage(getIntent().getStringExtra("id"));

        ibRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a new capture and closes this editor.
                Intent intent = new Intent(EditorActivity.this, SnippingShortcutLaunchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        ibShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOption(v);
            }
        });

        ibCopyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a link exists; clipboard errors are ignored.
                if (generatedUrl != null) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Link copied", generatedUrl);
                        clipboard.setPrimaryClip(clip);
                    } catch (Exception ignore) {
                    }
                }
            }
        });

        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returns the first signing certificate's hashCode as text and the Base64 of its SHA-1 digest
     * ("SHA" names SHA-1 in MessageDigest; Base64.DEFAULT ends the text with a line break).
     * Returns null when there are no signatures or any step throws.
     */
    public static String[] printHashKey(Context pContext) {
        try {
            PackageInfo info = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures.length > 0) {
                Signature signature = info.signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                return new String[]{signature.hashCode() + "", hashKey};
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        if (mAdHelper != null) {
            mAdHelper.destroy();
        }
        // Unregisters only when registerd says the receiver was registered.
        if (registerd) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not just the first.
        mAdHelper.initAdView();
    }

    private void showOption(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.menu_edit);

        // The link entries appear only once an upload has produced a URL.
        popupMenu.getMenu().findItem(R.id.action_share_link).setVisible(this.generatedUrl != null);
        popupMenu.getMenu().findItem(R.id.action_open_link).setVisible(this.generatedUrl != null);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_share) {
                    sharePhoto(imageUri);
                } else if (menuItem.getItemId() == R.id.action_share_link) {
                    shareLink();
                } else if (menuItem.getItemId() == R.id.action_open_link) {
                    openLink();
                }
                return false;
            }
        });
        popupMenu.show();
    }

    private void shareLink() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, this.generatedUrl);
            // Request code 200 is shared by photo and link sharing; a chooser that fails to start
            // is ignored.
            startActivityForResult(Intent.createChooser(sendIntent, "Share via"), 200);
        } catch (Exception e) {
        }
    }

    private void openLink() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_VIEW);
            // showOption offers this action only when generatedUrl is set, so the parse has a URL
            // to work on.
            sendIntent.setData(Uri.parse(this.generatedUrl));
            startActivityForResult(Intent.createChooser(sendIntent, "Open with..."), 201);
        } catch (Exception e) {
        }
    }

    private void sharePhoto(Uri photoUri) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
            startActivityForResult(Intent.createChooser(sendIntent, "Share via"), 200);
        } catch (Exception e) {
        }
    }


    /**
     * Re-enables retake and share, tinting them for the theme, and shows the close button above
     * other views; copy-link is left to setEnabled.
     */
    private void onLoadingDone() {
        ibRetake.setEnabled(true);
        if (SnipperApp.isLight) {
            ibRetake.setColorFilter(COLOR_LIGHT, PorterDuff.Mode.SRC_ATOP);
        } else {
            ibRetake.clearColorFilter();
        }
        ibClose.setVisibility(View.VISIBLE);
        ibClose.bringToFront();

        ibShare.setEnabled(true);
        if (SnipperApp.isLight) {
            ibShare.setColorFilter(COLOR_LIGHT, PorterDuff.Mode.SRC_ATOP);
        } else {
            ibShare.clearColorFilter();
        }
    }

    /**
     * Tints with colorDisabled, which onCreate chose for the theme, and hides close so it can't be
     * tapped while loading.
     */
    private void onLoadingStart() {
        ibShare.setEnabled(false);
        ibShare.setColorFilter(colorDisabled, PorterDuff.Mode.SRC_ATOP);
        ibRetake.setEnabled(false);
        ibRetake.setColorFilter(colorDisabled, PorterDuff.Mode.SRC_ATOP);
        ibClose.setVisibility(View.INVISIBLE);

        setEnabled(false);
    }

    /**
     * Affects only the copy-link button: enabled gets the theme's normal tint, disabled the grey
     * one.
     */
    private void setEnabled(boolean enabled) {
        ibCopyLink.setEnabled(enabled);
        if (enabled) {
            if (SnipperApp.isLight) {
                ibCopyLink.setColorFilter(COLOR_LIGHT, PorterDuff.Mode.SRC_ATOP);
            } else {
                ibCopyLink.clearColorFilter();
            }
        } else ibCopyLink.setColorFilter(colorDisabled, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Decodes the image off the main thread and posts the result back through mHandler. A null
     * result or an exception falls back to loading with Glide, unless the screen is closed by
     * then. Either way, the sharp bitmap fills the image view and a blurred copy fills the
     * background.
     */
    private void loadImage(final Uri uri) {

        // Set first, so a broadcast for this URI that arrives during decoding already matches.
        imageUri = uri;

        final ImageView imageView = (ImageView) findViewById(R.id.image_screenshot);
        final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame_blur);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // Passed to the decoder as its size limit.
                int maxSize = PhotoUtils.getMaxSize();

                try {
                    final Bitmap result = PhotoUtils.decodeSampledBitmapFromUriWithRotated(EditorActivity.this, uri, maxSize);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (result != null) {

                                imageView.setImageBitmap(result);

                                // The blurred copy becomes the background of the frame behind the
                                // image.
                                frameLayout.setBackground(new BitmapDrawable(getResources(), Utils.blur(EditorActivity.this, result)));
                            } else if (!isDestroyed()) {

                                Glide.with(EditorActivity.this).load(uri).asBitmap().into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                                        if (bitmap != null) {
                                            imageView.setImageBitmap(bitmap);

                                            frameLayout.setBackground(new BitmapDrawable(getResources(), Utils.blur(EditorActivity.this, bitmap)));
                                        }
                                    }
                                });
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Glide refuses a load for a closed screen.
                            if (isDestroyed()) return;
                            Glide.with(EditorActivity.this).load(uri).asBitmap().into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                                    if (bitmap != null) {
                                        imageView.setImageBitmap(bitmap);

                                        frameLayout.setBackground(new BitmapDrawable(getResources(), Utils.blur(EditorActivity.this, bitmap)));
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Without the text view or an action there is nothing to show.
            if (messageText == null || action == null) return;

            Uri uri = intent.getData();

            // Compared as strings; a broadcast about the current image reloads it, whatever its
            // action.
            if (uri != null && imageUri != null && imageUri.toString().equals(uri.toString())) {
                loadImage(uri);
            }

            if (action.equals("UPLOAD_SUCCESS")) {
                String url = intent.getStringExtra("url");

                messageText.setGravity(Gravity.START | Gravity.LEFT);

                // Wraps the URL in an anchor so Html.fromHtml makes a link span that
                // LinkMovementMethod makes tappable.
                final String link = "<a href=\"" + url + "\">" + url + "</a>";
                messageText.setSelectAllOnFocus(false);

                messageText.setLinksClickable(true);
                messageText.setMovementMethod(LinkMovementMethod.getInstance());

                messageText.setText(Html.fromHtml(link));
                // Setting the URL also unlocks copy-link and the link menu entries.
                generatedUrl = url;

                setEnabled(true);
                onLoadingDone();
            } else if (action.equals("INTERNET_ERROR")) {
                messageText.setText(R.string.error_link_generating_network);
            } else if (action.equals("FILE_ERROR")) {
                messageText.setText(R.string.error_link_generating_file);
            } else {
                messageText.setText(R.string.error_link_generating);
                generatedUrl = null;

                onLoadingDone();
            }
        }
    };

    /**
     * An unknown id closes the screen at once. Otherwise it starts the image load, hides the
     * message and copy-link, stores "DISABLED_ERROR" as the file's link and ends loading right
     * away, without waiting for any broadcast.
     */
    private void uploadImage(final String id) {

        SnapFile snapFile = FileHelper.getInstance().getSnapFileById(id);

        if (snapFile == null) {
            finish();
            return;
        }

        loadImage(snapFile.getUri());

        messageText.setVisibility(View.GONE);
        ibCopyLink.setVisibility(View.INVISIBLE);

        // The text is set while the view stays hidden.
        messageText.setText(R.string.error_link_generating_disabled);

        FileHelper.getInstance().updateLink(id, "DISABLED_ERROR");
        onLoadingDone();
    }
}
