/*
 * Checks that InterestHandler.ProcessUserInfo turns a list of app packages and a map of their
 * usage into interest labels.
 */
package velverix.jni.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** Interests scored from the apps a user has and how long each was used. */
public class InterestHandlerTest {
    private final InterestHandler handler = new InterestHandler();

    @Test
    public void movieAppsWithUsageGiveTheMovieInterest() {
        // The notes app has no category, and one of the movie apps has no usage entry.
        ArrayList<String> apps = new ArrayList<>(Arrays.asList(
                "com.imdb.mobile", "com.netflix.mediaclient", "com.hulu.plus", "com.example.notes"));
        HashMap<String, Integer> usage = new HashMap<>();
        usage.put("com.netflix.mediaclient", 5000);
        usage.put("com.imdb.mobile", 2000);
        ArrayList<String> interests = handler.ProcessUserInfo(apps, usage);
        assertTrue(interests.toString(), interests.contains("MovieBuff"));
        assertTrue(interests.toString(), !interests.contains("MusicLover"));
    }

    @Test
    public void heavyUseOfAGameWeighsMoreThanLightUse() {
        ArrayList<String> apps = new ArrayList<>(Arrays.asList("com.wordsmobile.gunship"));
        HashMap<String, Integer> usage = new HashMap<>();
        // The same app at 500 yields only CasualGamer and at 5000 only Gamer; the map is changed
        // between calls on the same handler.
        usage.put("com.wordsmobile.gunship", 500);
        assertEquals(Arrays.asList("CasualGamer"), handler.ProcessUserInfo(apps, usage));
        usage.put("com.wordsmobile.gunship", 5000);
        assertEquals(Arrays.asList("Gamer"), handler.ProcessUserInfo(apps, usage));
    }

    @Test
    public void appsOfNoCategoryGiveNoInterest() {
        ArrayList<String> apps = new ArrayList<>(Arrays.asList("com.example.notes", "com.example.clock"));
        // An empty usage map and uncategorised apps give an empty list.
        assertEquals(0, handler.ProcessUserInfo(apps, new HashMap<>()).size());
    }

    @Test
    public void aNullAppListStopsAtTheFirstCategory() {
        // A null list gives an empty result rather than an exception.
        assertEquals(0, handler.ProcessUserInfo(null, new HashMap<>()).size());
    }
}
