/*
 * Hosts a single fragment, made by the subclass through createFragment, in root_container under
 * the tag "single_pane". On a first start the fragment gets the intent's extras as arguments and
 * is added. After recreation the fragment manager has already restored the fragment, so it is
 * found by tag instead of being made again. The action bar title is taken from the intent's
 * EXTRA_TITLE, falling back to the activity title.
 */
package tv.shou.android.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.shou.android.R;

public abstract class SingleFragmentActivity extends ToolbarActivity {

    private Fragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        if (getSupportActionBar() != null) {
            // set the title from the extras
            CharSequence title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
            if (title == null) {
                title = getTitle();
            }

            getSupportActionBar().setTitle(title);
        }

        // A null state means a first creation; adding again after recreation would stack a second
        // fragment over the restored one under the same tag.
        if (savedInstanceState == null) {
            contentFragment = createFragment();
            if (getIntent() != null && getIntent().getExtras() != null) {
                contentFragment.setArguments(getIntent().getExtras());
            }

            if (!contentFragment.isAdded()) {
                getSupportFragmentManager()
						.beginTransaction()
                        .add(R.id.root_container, contentFragment, "single_pane")
						.commit();
            }
        } else {
            contentFragment = getSupportFragmentManager().findFragmentByTag("single_pane");
        }
    }

    protected abstract Fragment createFragment();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the activity itself asked for are passed to the content fragment before the
        // default handling, which delivers the fragment's own requests to it.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("single_pane");
        // The support library marks a fragment's own requests with a non-zero value in the upper
        // 16 bits, so only codes below 65536 pass here. Those codes were started by the activity
        // itself.
        if (fragment != null && (requestCode >> 16) == 0) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
