/*
 * Checks that QueryService and CategoryRequests write a successful server answer into the
 * context's cache directory, in a folder per group, under the key their own static key methods
 * build. It also checks that nothing is written when the answer fails, is empty or never arrives.
 * Each test starts a request with an Await as the listener and blocks on event() until the answer
 * is in. It then reads the cache file back with cached and looks for names the server's data
 * holds. The last test points the server property at a port nothing listens on, to reach the error
 * path.
 */
package cn.soldalix.groups.logic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.soldalix.groups.Await;
import cn.soldalix.groups.ServerTest;
import cn.soldalix.groups.logic.transport.data.CategoryData;
import cn.soldalix.groups.logic.transport.data.QueryResult;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.utils.JsonUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerQueriesTest extends ServerTest {

    /**
     * Reads the entry at cacheDir/gNo/key as UTF-8 text and returns null when no such file exists,
     * which is how the tests check that nothing was cached.
     */
    private String cached(String gNo, String key) throws Exception {
        File file = new File(context.getCacheDir(), gNo + "/" + key);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    @Test
    public void queryServiceCachesMembers() throws Exception {
        QueryService service = new QueryService(context);
        Await read = new Await();
        service.fetchReadStatus("m1", "g1", "u1", read);
        // A code of 1 is the success answer, and the file for the key built with 1040 must then
        // hold the member's name.
        assertEquals(1, ((QueryResult) read.event().getData()).getCode());
        assertTrue(cached("g1", QueryService.cacheKey("m1", "g1", "u1", 1040)).contains("李老师"));

        // Persons and joined members asked with the same ids are cached apart.
        Await persons = new Await();
        service.fetchPersons("c1", "g1", "u1", persons);
        // event() blocks until the listener has its answer, so the cache is read only after the
        // request has finished.
        persons.event();
        Await joined = new Await();
        service.fetchJoinedQuestionnaires("c1", "g1", "u1", joined);
        joined.event();
        // The two keys differ only in their last number, 1042 for persons and 1044 for joined
        // questionnaires.
        assertTrue(cached("g1", QueryService.cacheKey("c1", "g1", "u1", 1042)).contains("李老师"));
        String joinedCache = cached("g1", QueryService.cacheKey("c1", "g1", "u1", 1044));
        // One file holding a name the other lacks shows that each request wrote its own answer to
        // its own file.
        assertTrue(joinedCache.contains("王同学") && !joinedCache.contains("李老师"));
    }

    @Test
    public void categoryRequestsCacheUnderTheirKeys() throws Exception {
        CategoryRequests requests = new CategoryRequests(context);
        Await all = new Await();
        requests.queryCategories("g1", 0, "u1", all);
        all.event();
        // The top-level cache must hold a top category but not "语文作业", which only the child query
        // for "2" below returns.
        String top = cached("g1", CategoryRequests.categoryKey("g1", "u1"));
        assertTrue(top.contains("通知"));
        assertFalse(top.contains("语文作业"));

        Await byGroup = new Await();
        requests.queryCategoriesByGroup("g1", 0, "u1", "c1", byGroup);
        byGroup.event();
        // categoryKeyWithSub adds a third part to the key, so the by-group, child and subject-unit
        // queries land in files apart from the top-level one.
        assertTrue(cached("g1", CategoryRequests.categoryKeyWithSub("g1", "u1", "c1")).contains("班级事务"));

        Await children = new Await();
        requests.queryChildCategories("g1", 0, "u1", "2", children);
        children.event();
        assertTrue(cached("g1", CategoryRequests.categoryKeyWithSub("g1", "u1", "2")).contains("语文作业"));

        Await units = new Await();
        // Here the user slot of the key holds "s1" and the sub slot holds "math".
        requests.querySubjectUnits("g1", 0, "s1", "math", units);
        units.event();
        assertTrue(cached("g1", CategoryRequests.categoryKeyWithSub("g1", "s1", "math")).contains("数学单元一"));

        Await second = new Await();
        requests.queryPortalSecondCategories("g1", 0, "p1", second);
        second.event();
        // Portal second categories use columnCategoryKey, which takes no user id.
        assertTrue(cached("g1", CategoryRequests.columnCategoryKey("g1", "p1")).contains("校园新闻"));
    }

    @Test
    public void addedCategoryComesBackFromTheQuery() throws Exception {
        CategoryRequests requests = new CategoryRequests(context);
        Await added = new Await();
        requests.addCategory("g2", "u1", null,
                JsonUtils.getGson().fromJson("{\"name\":\"新类别\"}", CategoryData.Category.class), added);
        assertEquals(1, ((CategoryData) added.event().getData()).getCode());
        // Adding a category leaves the category cache unwritten, even though the add returned code
        // 1.
        assertNull(cached("g2", CategoryRequests.categoryKey("g2", "u1")));

        Await all = new Await();
        // Only a fresh query writes the cache, and its answer already holds the new category.
        requests.queryCategories("g2", 0, "u1", all);
        all.event();
        assertTrue(cached("g2", CategoryRequests.categoryKey("g2", "u1")).contains("新类别"));
    }

    @Test
    public void failedOrEmptyAnswersCacheNothing() throws Exception {
        Await unknown = new Await();
        new QueryService(context).fetchReadStatus("nothing", "g3", "u1", unknown);
        // An unknown id gets code 0 back, and no file is written for it.
        assertEquals(0, ((QueryResult) unknown.event().getData()).getCode());
        assertNull(cached("g3", QueryService.cacheKey("nothing", "g3", "u1", 1040)));

        Await empty = new Await();
        new CategoryRequests(context).queryChildCategories("g3", 0, "u1", "none", empty);
        // An empty child list still comes back with code 1, yet no file is written, so success
        // alone does not cause caching.
        assertEquals(1, ((CategoryData) empty.event().getData()).getCode());
        assertNull(cached("g3", CategoryRequests.categoryKeyWithSub("g3", "u1", "none")));
    }

    @Test
    public void unreachableServerReachesTheListenerAsAnError() throws Exception {
        // Nothing listens on port 1 of the loopback address, so the connection fails.
        System.setProperty("zdhp.server", "http://127.0.0.1:1");
        Await down = new Await();
        new QueryService(context).fetchPersons("c1", "g4", "u1", down);
        NetEvent event = down.event();
        // On failure the listener still gets an event, with null data; its response still carries
        // the request id 1042 that fetchPersons uses.
        assertNull(event.getData());
        assertEquals(1042, event.getResponse().getRequestId());
        assertNull(cached("g4", QueryService.cacheKey("c1", "g4", "u1", 1042)));
    }
}
