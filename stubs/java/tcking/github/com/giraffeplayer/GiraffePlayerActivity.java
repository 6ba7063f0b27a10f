// Stand-in for GiraffePlayer's player screen: it plays nothing; configPlayer(...).play(url)
// opens this plain activity with the address handed in as the "url" extra.
package tcking.github.com.giraffeplayer;

import android.app.Activity;
import android.content.Intent;

public class GiraffePlayerActivity extends Activity {
    public static Config configPlayer(Activity activity) {
        return new Config(activity);
    }

    public static class Config {
        private final Activity activity;

        Config(Activity activity) {
            this.activity = activity;
        }

        public void play(String url) {
            activity.startActivity(new Intent(activity, GiraffePlayerActivity.class).putExtra("url", url));
        }
    }
}
