package studio.welrenor;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and shows the page that the editor loads. Not
 * part of the test suite: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchEditor {
  @Test public void launch() throws Exception {
    EditorActivityTest app = new EditorActivityTest();
    app.start();
    String url = org.robolectric.Shadows.shadowOf(app.editor).getLastLoadedUrl();
    System.out.println("Started " + app.activity.getComponentName().flattenToShortString() + ", showing " + url + ":");
    System.out.println(new String(app.load(url, true).getData().readAllBytes(), StandardCharsets.UTF_8));
  }
}
