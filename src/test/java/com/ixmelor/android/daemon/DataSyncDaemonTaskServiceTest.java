package com.ixmelor.android.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.DataAttachmentMeta;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.StubServers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The wildcards of the sync service's downloads: "any attachment" of one data item, for listening and cancelling.
 * A task's results reach its listeners on the main thread, so while the test holds the main thread a registered
 * download stays registered.
 */
@RunWith(AppTestRunner.class)
public class DataSyncDaemonTaskServiceTest {

    private static final String ITEM = "W1001";
    private static final String FILE = "办理说明.txt";

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocalDataMeta meta = LocalDataMeta.Remind;
    private final DataAttachmentMeta key = meta.getAttachmentMetaData(ITEM, FILE);

    @Test
    public void aListenerForAnyAttachmentOfAnItemFollowsItsDownloadsAndACancelForThemEndsThem() throws Exception {
        StubServers.agent();
        CookieSyncManager.createInstance(context);
        ContextLogonManager.get(context).logonAgent("zhangsan", "123456");
        DataSyncDaemonTaskService service = Robolectric.buildService(DataSyncDaemonTaskService.class).create().get();
        List<Integer> poster = new ArrayList<>();
        List<Integer> sameItem = new ArrayList<>();
        List<Integer> otherItem = new ArrayList<>();

        service.postAttachmentDownloadTask(meta, ITEM, FILE, codesTo(poster));
        waitFor(() -> service.attachDownloadTasks.containsKey(key));
        service.listenAttachmentDownloadTask(meta, ITEM, codesTo(sameItem));
        service.listenAttachmentDownloadTask(meta, "W2002", codesTo(otherItem));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return poster.contains(263);
        });
        assertTrue(sameItem.toString(), sameItem.contains(257) && sameItem.contains(263));
        assertTrue(otherItem.toString(), otherItem.isEmpty());
        File file = AttachmentsDirectoryHelper.get(context, meta).getAttachmentFile(ITEM, FILE);
        assertEquals("请于5月10日前完成部门审核。",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertFalse(service.attachDownloadTasks.containsKey(key));

        service.postAttachmentDownloadTask(meta, ITEM, FILE, codesTo(poster));
        waitFor(() -> service.attachDownloadTasks.containsKey(key));
        service.cancelAttachmentDownloadTask(meta, ITEM);
        waitFor(() -> !service.attachDownloadTasks.containsKey(key));
    }

    private static DataDaemonTaskListener codesTo(List<Integer> codes) {
        return result -> codes.add(result.getResultCode());
    }

    /** Waits on real time for work of other threads, without running the main looper unless asked to. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
