/*
 * Turns chat text into what the views show. Emoji tags become image spans, picture markers become
 * thumbnails that download on demand, and message JSON or XML bodies become titles or body
 * objects. One lazily made instance holds the emoji table; the rest is static. Picture downloads
 * go through fetchPicture, which runs one download per picture id and queues every view waiting
 * for it. On completion, each waiter checks that its view still shows the same text or picture
 * before redrawing, because list rows are reused.
 */
package com.ixmelor.smartfront.chat.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.messagebody.NormalFileMessageBody;
import com.ixmelor.smartfront.chat.messagebody.VoiceMessageBody;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.Content;
import com.ixmelor.smartfront.chat.view.ChatPicClickableImageSpan;
import com.ixmelor.smartfront.chat.view.ClickableImageSpan;
import com.ixmelor.smartfront.chat.view.ClickableSpanOnClickListener;
import com.ixmelor.smartfront.chat.view.ShowBigImageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji and picture text of chat messages. An emoji is written in the text as its tag, "[f000]"
 * to "[f114]"; a picture inside a text message as PIC_START + "id.ext" + PIC_END, where id is its
 * id in the file service. Also turns old XML file and voice bodies into message bodies.
 */
public class ChatEmHelper {
    /**
     * Emoji per page of the emoji panel; the cell after them is the delete key.
     */
    public static final int PER_COUNT = 20;
    /**
     * Marks around a picture inside a text message, three characters each.
     */
    public static final String PIC_START = "[@[";
    public static final String PIC_END = "]@]";

    /**
     * Drawable of each emoji by index: entry i is shown for the tag "[f" plus i as three digits
     * plus "]", so FACES[7] backs "[f007]".
     */
    private static final int[] FACES = {
            R.drawable.f_static_000, R.drawable.f_static_001, R.drawable.f_static_002, R.drawable.f_static_003, R.drawable.f_static_004,
            R.drawable.f_static_005, R.drawable.f_static_006, R.drawable.f_static_007, R.drawable.f_static_008, R.drawable.f_static_009,
            R.drawable.f_static_010, R.drawable.f_static_011, R.drawable.f_static_012, R.drawable.f_static_013, R.drawable.f_static_014,
            R.drawable.f_static_015, R.drawable.f_static_016, R.drawable.f_static_017, R.drawable.f_static_018, R.drawable.f_static_019,
            R.drawable.f_static_020, R.drawable.f_static_021, R.drawable.f_static_022, R.drawable.f_static_023, R.drawable.f_static_024,
            R.drawable.f_static_025, R.drawable.f_static_026, R.drawable.f_static_027, R.drawable.f_static_028, R.drawable.f_static_029,
            R.drawable.f_static_030, R.drawable.f_static_031, R.drawable.f_static_032, R.drawable.f_static_033, R.drawable.f_static_034,
            R.drawable.f_static_035, R.drawable.f_static_036, R.drawable.f_static_037, R.drawable.f_static_038, R.drawable.f_static_039,
            R.drawable.f_static_040, R.drawable.f_static_041, R.drawable.f_static_042, R.drawable.f_static_043, R.drawable.f_static_044,
            R.drawable.f_static_045, R.drawable.f_static_046, R.drawable.f_static_047, R.drawable.f_static_048, R.drawable.f_static_049,
            R.drawable.f_static_050, R.drawable.f_static_051, R.drawable.f_static_052, R.drawable.f_static_053, R.drawable.f_static_054,
            R.drawable.f_static_055, R.drawable.f_static_056, R.drawable.f_static_057, R.drawable.f_static_058, R.drawable.f_static_059,
            R.drawable.f_static_060, R.drawable.f_static_061, R.drawable.f_static_062, R.drawable.f_static_063, R.drawable.f_static_064,
            R.drawable.f_static_065, R.drawable.f_static_066, R.drawable.f_static_067, R.drawable.f_static_068, R.drawable.f_static_069,
            R.drawable.f_static_070, R.drawable.f_static_071, R.drawable.f_static_072, R.drawable.f_static_073, R.drawable.f_static_074,
            R.drawable.f_static_075, R.drawable.f_static_076, R.drawable.f_static_077, R.drawable.f_static_078, R.drawable.f_static_079,
            R.drawable.f_static_080, R.drawable.f_static_081, R.drawable.f_static_082, R.drawable.f_static_083, R.drawable.f_static_084,
            R.drawable.f_static_085, R.drawable.f_static_086, R.drawable.f_static_087, R.drawable.f_static_088, R.drawable.f_static_089,
            R.drawable.f_static_090, R.drawable.f_static_091, R.drawable.f_static_092, R.drawable.f_static_093, R.drawable.f_static_094,
            R.drawable.f_static_095, R.drawable.f_static_096, R.drawable.f_static_097, R.drawable.f_static_098, R.drawable.f_static_099,
            R.drawable.f_static_100, R.drawable.f_static_101, R.drawable.f_static_102, R.drawable.f_static_103, R.drawable.f_static_104,
            R.drawable.f_static_105, R.drawable.f_static_106, R.drawable.f_static_107, R.drawable.f_static_108, R.drawable.f_static_109,
            R.drawable.f_static_110, R.drawable.f_static_111, R.drawable.f_static_112, R.drawable.f_static_113, R.drawable.f_static_114
    };
    /**
     * Matches any three digits, "[f999]" too. Callers look each match up in the face map and leave
     * unknown tags as text.
     */
    private static final Pattern FACE_PATTERN = Pattern.compile("\\[f\\d{3}\\]");
    /**
     * The lazy "(.+?)" stops at the first PIC_END, so "[@[a.png]@] and [@[b.jpg]@]" yields two
     * matches, with groups "a.png" and "b.jpg".
     */
    private static final Pattern PIC_PATTERN = Pattern.compile(
            Pattern.quote(PIC_START) + "(.+?)" + Pattern.quote(PIC_END));
    /**
     * A tag runs from '<' to the next '>' with no angle bracket between them; a lone '<' stays in
     * the text.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^<>]*>");

    /**
     * Created on the first getInstance call; the synchronized getter keeps it to one instance.
     */
    private static ChatEmHelper INSTANCE;
    /**
     * Pictures being fetched for a chat bubble, by id.
     */
    private static Set<String> loadingPics = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Callbacks waiting for each picture being fetched, by id.
     */
    private static Map<String, List<Runnable>> waitingPics = new HashMap<String, List<Runnable>>();
    /**
     * The text each view was last given, so a late picture does not overwrite a reused row.
     */
    private static Map<TextView, String> shownTexts = new WeakHashMap<TextView, String>();

    /**
     * Insertion-ordered, so iterating it gives the tags in FACES order.
     */
    private Map<String, Integer> mFaceMap;

    private ChatEmHelper() {
        mFaceMap = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < FACES.length; i++) {
            // Example: i = 7 gives the key "[f007]", mapped to FACES[7].
            mFaceMap.put(String.format("[f%03d]", i), FACES[i]);
        }
    }

    public static synchronized ChatEmHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ChatEmHelper();
        }
        return INSTANCE;
    }

    /**
     * Emoji tag to drawable, in panel order.
     */
    public Map<String, Integer> getFaceMap() {
        // Returns the stored map itself, not a copy, so a change made by a caller affects every
        // later lookup.
        return mFaceMap;
    }

    /**
     * The text with every emoji tag drawn as its picture (18 dp when small, else 22 dp). A text
     * ending in the JSON array of a message's contents (a conversation's newest message, maybe
     * after a "name:" prefix) is shown with the title of its first content instead.
     */
    public static CharSequence convertNormalStringToSpannableString(Context context, String text,
            boolean small) {
        // null becomes "", so the result can be set straight into a TextView.
        if (text == null) {
            return "";
        }
        // Runs before the emoji pass, so emoji tags inside a content title are drawn too:
        // A:[{"title":"hi[f001]"}] becomes A:hi[f001] with an image over the tag.
        text = titleOfContents(text);
        SpannableString spannable = new SpannableString(text);
        addFaceSpans(context, spannable, small ? 18 : 22);
        return spannable;
    }

    /**
     * Shows the text with emoji and with its pictures, which open the big picture when tapped.
     */
    public static void setTextViewConvertNormalString(Context context, String text,
            TextView textView, int position) {
        showText(context, text, textView, true);
    }

    /**
     * As setTextViewConvertNormalString, but the pictures do not react to taps.
     */
    public static void setTextViewConvertNormalStringUnclick(Context context, String text,
            TextView textView, int position) {
        showText(context, text, textView, false);
    }

    private static void showText(final Context context, final String text, final TextView textView,
            final boolean clickable) {
        if (text == null) {
            textView.setText("");
            return;
        }
        // Recorded before any download starts, so a late callback can tell whether this view still
        // shows this text.
        shownTexts.put(textView, text);
        SpannableString spannable = new SpannableString(text);
        // Emoji spans go first, always at 22 dp here.
        addFaceSpans(context, spannable, 22);
        boolean hasPicture = false;
        Matcher matcher = PIC_PATTERN.matcher(text);
        while (matcher.find()) {
            hasPicture = true;
            String[] idAndSuffix = convertFileSuffix(matcher.group(1));
            // "ab12.png" gives picId "ab12"; a group without a valid suffix, such as "ab12", is
            // used whole.
            final String picId = idAndSuffix != null ? idAndSuffix[0] : matcher.group(1);
            final String thumbNail = ChatPicHelper.getThumbNailPicName(picId);
            Bitmap bitmap = loadThumbNail(thumbNail);
            if (bitmap == null) {
                // Shows a placeholder while the thumbnail is missing; after the download the whole
                // text is redrawn by calling showText again.
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pic_recevie_fail);
                fetchPicture(context, picId, new Runnable() {
                    @Override
                    public void run() {
                        // the row may show another message by now
                        if (text.equals(shownTexts.get(textView)) && loadThumbNail(thumbNail) != null) {
                            // The thumbnail is loaded by now, so this pass draws it and starts no
                            // new download.
                            showText(context, text, textView, clickable);
                        }
                    }
                });
            }
            // Reached only if the placeholder fails to decode; the marker then stays as plain
            // text.
            if (bitmap == null) {
                continue;
            }
            Object span;
            if (clickable) {
                ChatPicClickableImageSpan picSpan = new ChatPicClickableImageSpan(context, bitmap);
                picSpan.setOnClickListener(new ClickableSpanOnClickListener() {
                    @Override
                    public void OnClick() {
                        showBigImage(context, picId);
                    }

                    @Override
                    public void OnLongClick() {
                        // Forwards the long press to the view so its own long-click handling runs.
                        textView.performLongClick();
                    }
                });
                span = picSpan;
            } else {
                span = new ImageSpan(context, bitmap);
            }
            // The span covers the whole marker, PIC_START and PIC_END included, so none of the
            // marker text is drawn.
            spannable.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Sets the text with all its spans at once, replacing whatever a previous message drew in
        // a reused view.
        textView.setText(spannable);
        if (clickable && hasPicture) {
            // Without this, the TextView does not pass touches to the spans; this method sends
            // them to the ClickableImageSpans.
            textView.setMovementMethod(ImageSpanMovementMethod.sharedInstance());
        }
    }

    private static String titleOfContents(String text) {
        // Uses the first "[{" and needs the text to end with "]"; everything from that point on
        // must parse as a Content array.
        int start = text.indexOf("[{");
        if (start < 0 || !text.endsWith("]")) {
            return text;
        }
        try {
            List<Content> contents = JSON.parseArray(text.substring(start), Content.class);
            // An empty array, a null first title or a parse failure leaves the text unchanged.
            if (contents != null && contents.size() > 0 && contents.get(0).title != null) {
                // Keeps the prefix before the array: "A:" plus the title.
                return text.substring(0, start) + contents.get(0).title;
            }
        } catch (Exception e) {
            // not contents: the text is shown as it is
        }
        return text;
    }

    private static void addFaceSpans(Context context, Spannable spannable, int sizeDp) {
        Map<String, Integer> faceMap = getInstance().getFaceMap();
        // Converts dp to px with rounding: 22 dp at density 1.5 gives 33.5, which is cast to 33.
        int size = (int) (sizeDp * context.getResources().getDisplayMetrics().density + 0.5f);
        Matcher matcher = FACE_PATTERN.matcher(spannable);
        while (matcher.find()) {
            Integer resId = faceMap.get(matcher.group());
            if (resId == null) {
                continue;
            }
            // Keyed by drawable and pixel size, so the 18 dp and 22 dp versions are cached
            // separately.
            String key = "face_" + resId + "_" + size;
            Bitmap bitmap = ImageCache.getInstance().get(key);
            if (bitmap == null) {
                Bitmap raw = BitmapFactory.decodeResource(context.getResources(), resId);
                if (raw == null) {
                    continue;
                }
                // Scaled to a size-by-size square whatever the drawable's shape.
                bitmap = Bitmap.createScaledBitmap(raw, size, size, true);
                ImageCache.getInstance().put(key, bitmap);
            }
            spannable.setSpan(new ImageSpan(context, bitmap), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static Bitmap loadThumbNail(String thumbNail) {
        // The thumbnail name is a file path and doubles as the cache key; the file is decoded only
        // on a cache miss.
        Bitmap bitmap = ImageCache.getInstance().get(thumbNail);
        if (bitmap == null && ChatPicHelper.isPicThumbNailExists(thumbNail)) {
            bitmap = BitmapFactory.decodeFile(thumbNail);
            ImageCache.getInstance().put(thumbNail, bitmap);
        }
        return bitmap;
    }

    /**
     * Downloads a picture and its thumbnail once, then runs onDone on the UI thread; nothing is
     * started while the same picture is being fetched, onDone then waits for that fetch.
     */
    private static void fetchPicture(Context context, final String picId, final Runnable onDone) {
        // Set.add returns false when the id is already loading, so only the first caller starts a
        // download and later callers join its waiting list.
        if (!loadingPics.add(picId)) {
            List<Runnable> waiting = waitingPics.get(picId);
            if (waiting != null) {
                waiting.add(onDone);
            }
            return;
        }
        List<Runnable> waiting = new ArrayList<Runnable>();
        waiting.add(onDone);
        // The list is made before the task starts, so callers arriving during the download find
        // it.
        waitingPics.put(picId, waiting);
        IMPicDownloadTask task = new IMPicDownloadTask(context, IMFileManager.getFileRemoteUrl(picId),
                picId, true);
        task.setOperationListener(new IMFileOperationCallback() {
            @Override
            public void onPreExcute() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(String message) {
                // Success and failure end the same way; each waiter checks for the thumbnail
                // itself.
                finishFetch(picId);
            }

            @Override
            public void onError(String erroMsg) {
                finishFetch(picId);
            }
        });
        // The thread pool lets several pictures download at once instead of queuing on the serial
        // default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void finishFetch(String picId) {
        // Cleared before the callbacks run, so a retry started from one of them begins a new
        // download.
        loadingPics.remove(picId);
        List<Runnable> waiting = waitingPics.remove(picId);
        if (waiting != null) {
            for (Runnable r : waiting) {
                // Callbacks run in the order their callers joined.
                r.run();
            }
        }
    }

    private static void showBigImage(Context context, String picId) {
        Intent intent = new Intent(context, ShowBigImageActivity.class);
        // picName and remotepath are always passed; uri is passed only when the full picture is
        // already in storage.
        intent.putExtra("picName", picId);
        intent.putExtra("remotepath", IMFileManager.getFileRemoteUrl(picId));
        File big = new File(ChatPicHelper.getPicPath(picId));
        if (big.exists()) {
            intent.putExtra("uri", Uri.fromFile(big));
        }
        context.startActivity(intent);
    }

    /**
     * Shows the thumbnail of a picture message in imageView, fetching the picture first when it is
     * not on storage (progressBar shown meanwhile; reReceive, when given, offers a retry after a
     * failure). A tap on clickView opens the big picture.
     */
    public static void convertPicIdFromHistroySend(final Context context, final String picId,
            final ImageView imageView, final View clickView, final int position,
            final ProgressBar progressBar, final ImageView reReceive) {
        if (picId == null) {
            imageView.setImageResource(R.drawable.pic_recevie_fail);
            return;
        }
        // The tag marks which picture this view, which may be reused, wants now; the download
        // callback compares it.
        imageView.setTag(picId);
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens even while the download is unfinished; the activity then gets no uri, only
                // the remote path.
                showBigImage(context, picId);
            }
        });
        String thumbNail = ChatPicHelper.getThumbNailPicName(picId);
        Bitmap bitmap = loadThumbNail(thumbNail);
        // When the full picture is stored but there is no thumbnail, a thumbnail is made from it
        // and cached, with no download.
        if (bitmap == null && ChatPicHelper.isPicExists(picId)) {
            bitmap = ChatPicHelper.saveThumbNail(ChatPicHelper.getPicPath(picId), thumbNail);
            ImageCache.getInstance().put(thumbNail, bitmap);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (reReceive != null) {
                reReceive.setVisibility(View.GONE);
            }
            return;
        }
        // Shows the placeholder and spinner while downloading, and hides any earlier retry button.
        imageView.setImageResource(R.drawable.pic_recevie_fail);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (reReceive != null) {
            reReceive.setVisibility(View.GONE);
        }
        fetchPicture(context, picId, new Runnable() {
            @Override
            public void run() {
                // the view may show another message by now
                if (!picId.equals(imageView.getTag())) {
                    // The view was rebound to another picture; leave it to that picture's own
                    // request.
                    return;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                Bitmap thumb = loadThumbNail(ChatPicHelper.getThumbNailPicName(picId));
                if (thumb != null) {
                    imageView.setImageBitmap(thumb);
                } else if (reReceive != null) {
                    reReceive.setVisibility(View.VISIBLE);
                    reReceive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            convertPicIdFromHistroySend(context, picId, imageView, clickView,
                                    position, progressBar, reReceive);
                        }
                    });
                }
            }
        });
    }

    /**
     * Text without markup: tags removed and the common entities decoded.
     */
    public static String subFrontSet(String text) {
        if (text == null) {
            return null;
        }
        // Tags are removed first, so encoded brackets survive as text: "&lt;b&gt;x" becomes
        // "<b>x", not "x".
        String plain = TAG_PATTERN.matcher(text).replaceAll("");
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        return plain.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&");
    }

    /**
     * Text for a notification or a list preview: emoji tags become [表情], pictures [图片].
     */
    public static String convertConverPicStr(String text) {
        if (text == null) {
            return null;
        }
        // Pictures are replaced first, so the whole marker becomes one word: "hi[f001][@[a.png]@]"
        // becomes "hi[表情][图片]".
        String result = PIC_PATTERN.matcher(text).replaceAll("[图片]");
        Matcher matcher = FACE_PATTERN.matcher(result);
        StringBuffer buffer = new StringBuffer();
        Map<String, Integer> faceMap = getInstance().getFaceMap();
        while (matcher.find()) {
            // Unknown tags such as "[f200]" are written back unchanged.
            String replacement = faceMap.containsKey(matcher.group()) ? "[表情]" : matcher.group();
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * The icon of a file category (IMFileManager.getFileCategory).
     */
    public static int getFileLook(int category) {
        switch (category) {
        case IMFileManager.FILE_CATEGORY_APK:
            return R.drawable.filelook_icon_apk;
        case IMFileManager.FILE_CATEGORY_DOC:
            return R.drawable.filelook_icon_doc;
        case IMFileManager.FILE_CATEGORY_PDF:
            return R.drawable.filelook_icon_pdf;
        case IMFileManager.FILE_CATEGORY_PPT:
            return R.drawable.filelook_icon_ppt;
        case IMFileManager.FILE_CATEGORY_TXT:
            return R.drawable.filelook_icon_txt;
        case IMFileManager.FILE_CATEGORY_XLS:
            return R.drawable.filelook_icon_xls;
        case IMFileManager.FILE_CATEGORY_IMAGE:
            return R.drawable.filelook_icon_jpg;
        case IMFileManager.FILE_CATEGORY_AUDIO:
            return R.drawable.filelook_icon_mp3;
        case IMFileManager.FILE_CATEGORY_VIDEO:
            return R.drawable.filelook_icon_video;
        case IMFileManager.FILE_CATEGORY_ZIP:
            return R.drawable.filelook_icon_zip;
        default:
            // Any other category gets the generic icon.
            return R.drawable.filelook_icon_unknow;
        }
    }

    /**
     * The body of a file message in the old form, &lt;NAME&gt;..&lt;/NAME&gt;&lt;SIZE&gt;..&lt;/SIZE&gt;&lt;ID&gt;..&lt;/ID&gt;;
     * null when it does not parse.
     */
    public static NormalFileMessageBody convertFileContent(ChatMessage message) {
        if (message == null || message.getContent() == null) {
            return null;
        }
        // The old body has several top-level elements and no single root, so it is wrapped in one
        // before parsing.
        return ChatRecXmlParser.parseFileMessage(wrapBody(message.getContent()));
    }

    /**
     * The body of a voice message in the old form (a file body plus &lt;LEN&gt;); null when it does
     * not parse.
     */
    public static VoiceMessageBody convertVoiceContent(ChatMessage message) {
        if (message == null || message.getContent() == null) {
            return null;
        }
        return ChatRecXmlParser.parseVoiceMessage(wrapBody(message.getContent()));
    }

    private static String wrapBody(String content) {
        // Example: <ID>x</ID> becomes the XML declaration followed by <body><ID>x</ID></body>.
        return "<?xml version='1.0' encoding='UTF-8' ?><body>" + content + "</body>";
    }

    /**
     * "id.ext" split into {id, ext}; null when there is no "." with text on both sides.
     */
    public static String[] convertFileSuffix(String idAndSuffix) {
        if (idAndSuffix == null) {
            return null;
        }
        // Uses the last dot, so "a.b.png" gives {"a.b", "png"}; ".png", "abc." and "abc" give
        // null.
        int dot = idAndSuffix.lastIndexOf('.');
        if (dot <= 0 || dot == idAndSuffix.length() - 1) {
            return null;
        }
        return new String[] {idAndSuffix.substring(0, dot), idAndSuffix.substring(dot + 1)};
    }

    /**
     * Passes taps and long presses on ClickableImageSpans to them; other touches behave as in
     * LinkMovementMethod.
     */
    private static class ImageSpanMovementMethod extends LinkMovementMethod {
        /**
         * One instance serves all views and is made on first use, so downTime is shared by every
         * view that uses it.
         */
        private static ImageSpanMovementMethod sInstance;
        private long downTime;

        static ImageSpanMovementMethod sharedInstance() {
            if (sInstance == null) {
                sInstance = new ImageSpanMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                // Touch point in layout coordinates: padding removed and scroll added.
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                Layout layout = widget.getLayout();
                if (layout != null) {
                    int line = layout.getLineForVertical(y);
                    int offset = layout.getOffsetForHorizontal(line, x);
                    // Spans covering the character under the touch; only the first one is used.
                    ClickableImageSpan[] spans = buffer.getSpans(offset, offset, ClickableImageSpan.class);
                    if (spans.length > 0) {
                        if (action == MotionEvent.ACTION_DOWN) {
                            downTime = SystemClock.uptimeMillis();
                        } else if (SystemClock.uptimeMillis() - downTime >= ViewConfiguration.getLongPressTimeout()) {
                            spans[0].onLongClick(widget);
                        } else {
                            spans[0].onClick(widget);
                        }
                        // Consumed, so the link handling in the superclass does not also act on
                        // it.
                        return true;
                    }
                }
                // No image span under the touch: clear any selection and let LinkMovementMethod
                // handle links.
                Selection.removeSelection(buffer);
            }
            // Every other action, and any down or up that misses an image span, goes to
            // LinkMovementMethod.
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
