package com.rensadex.Onyx;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The endless pager: real item indices start in the middle; the arrow keys turn one page. */
@RunWith(RobolectricTestRunner.class)
public class InfiniteViewPagerTest {
    @Test
    public void arrowKeysTurnOnePage() throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        InfiniteViewPager pager = new InfiniteViewPager(activity);
        pager.setAdapter(new InfiniteFragmentAdapter(activity.getSupportFragmentManager(),
                new Class<?>[]{Fragment.class, Fragment.class, Fragment.class}));
        pager.setCurrentItem(2);
        assertEquals(1073741825, pager.getCurrentItem());

        // On its own thread: a pager that hangs fails this test (after 10 s) instead of the run
        Thread keys = new Thread(() -> {
            pager.executeKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            pager.executeKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            pager.executeKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        });
        keys.setDaemon(true);
        keys.start();
        keys.join(10000);
        assertFalse("the arrow keys hang the pager", keys.isAlive());
        assertEquals(1073741824, pager.getCurrentItem());
    }
}
