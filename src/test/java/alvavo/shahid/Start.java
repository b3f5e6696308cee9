/*
 * Starts the app once through Phone.start and prints what a reader of the console needs: the
 * recorded screen name, the text of two views on the first screen, and any message dialog still
 * showing. It has no assertions, so it reports rather than checks.
 */
package alvavo.shahid;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, which stands in for the phone: launches MainActivity, lets
 * the version check answer, and prints what the first screen shows.
 * Run: stubs/with-server.sh mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Phone.start();
        System.out.println("screen: " + MainActivity.CURRENT_FRAGMENT);
        System.out.println(((TextView) activity.findViewById(R.id.textView11)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.textView2)).getText());
        // dialogMessage is null unless a dialog with a message is still showing, so that line
        // prints only when start-up left one open.
        if (Phone.dialogMessage() != null) {
            System.out.println("dialog: " + Phone.dialogMessage());
        }
    }
}
