/*
 * Checks three things around YYRecyclerView under Robolectric. First, the from_source attribute
 * must reach the view's YYDefaultItemAnimator. Second, the animator's crash handler decides
 * whether an animation failure is swallowed. Third, the notify…Safe helpers either notify an
 * adapter at once or post the notification to the main looper while the list is computing layout.
 * setUp points the static RuntimeContext at the test application, and tearDown clears the static
 * debuggable flag so it does not leak into later tests.
 */
package com.yy.base.memoryrecycle.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.yy.base.R;
import com.yy.base.env.RuntimeContext;
import com.yy.base.example.ExampleApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class YYRecyclerViewTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        RuntimeContext.sApplicationContext = ctx;
    }

    @After
    public void tearDown() {
        RuntimeContext.sIsDebuggable = false;
    }

    @Test
    public void fromSourceInstallsAnimatorAndDebugBuildRequiresIt() {
        // A debuggable build makes from_source mandatory, so the flag is set before the views are
        // constructed.
        RuntimeContext.sIsDebuggable = true;
        YYRecyclerView rv = new YYRecyclerView(ctx, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.from_source, "homeList").build());
        // The attribute value is handed to the item animator that the view installs.
        assertEquals("homeList", ((YYDefaultItemAnimator) rv.getItemAnimator()).getFromSource());
        // After setFromSource, the installed animator reports the new value.
        rv.setFromSource("other");
        assertEquals("other", ((YYDefaultItemAnimator) rv.getItemAnimator()).getFromSource());
        // While the build is debuggable, construction without the attribute must throw.
        try {
            new YYRecyclerView(ctx, Robolectric.buildAttributeSet().build());
            fail("a debuggable build needs from_source");
        } catch (RuntimeException expected) {
        }
        RuntimeContext.sIsDebuggable = false;
        // The same construction succeeds once the flag is off.
        new YYRecyclerView(ctx, Robolectric.buildAttributeSet().build());
    }

    @Test
    public void animatorSwallowsFailureOnlyWhenHandled() {
        // There are three cases: the handler returns true, the handler returns false, or no
        // handler is set (null).
        for (Boolean handled : new Boolean[]{true, false, null}) {
            final boolean[] armed = {false};
            // animate() throws only once armed, so animateRemove can queue the holder and the
            // failure hits during runPendingAnimations.
            View item = new View(ctx) {
                @Override
                public ViewPropertyAnimator animate() {
                    if (armed[0]) throw new IllegalStateException("broken");
                    return super.animate();
                }
            };
            YYDefaultItemAnimator animator = new YYDefaultItemAnimator("list");
            if (handled != null) animator.setMCrashHandler(() -> handled);
            animator.animateRemove(new RecyclerView.ViewHolder(item) { });
            armed[0] = true;
            // Only a handler that returns true may swallow the exception; false or no handler lets
            // it propagate.
            try {
                animator.runPendingAnimations();
                // This line is reached only if nothing was thrown, which is valid just for handled
                // == TRUE.
                assertEquals(Boolean.TRUE, handled);
            } catch (IllegalStateException e) {
                assertNotEquals(Boolean.TRUE, handled);
            }
        }
    }

    @Test
    public void notifySafeRunsAtOnceOrPostsWhileComputingLayout() {
        final boolean[] computing = {false};
        // The override lets the test switch whether the view claims to be in a layout pass.
        RecyclerView rv = new RecyclerView(ctx) {
            @Override
            public boolean isComputingLayout() {
                return computing[0];
            }
        };
        List<String> events = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int t) {
                return new RecyclerView.ViewHolder(new View(ctx)) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int p) {
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        };
        // Each notification is recorded as a letter plus start,count, so the whole sequence can be
        // compared as one string.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() { events.add("all"); }
            @Override
            public void onItemRangeChanged(int s, int n, Object p) { events.add("c" + s + "," + n); }
            @Override
            public void onItemRangeInserted(int s, int n) { events.add("i" + s + "," + n); }
            @Override
            public void onItemRangeRemoved(int s, int n) { events.add("r" + s + "," + n); }
        });
        // With a null RecyclerView, the adapter is still notified immediately.
        YYRecyclerViewKtKt.notifyDataSetChangedSafe(adapter, null);
        YYRecyclerViewKtKt.notifyItemChangedSafe(adapter, rv, 1);
        YYRecyclerViewKtKt.notifyItemRangeChangedSafe(adapter, rv, 2, 3);
        YYRecyclerViewKtKt.notifyItemInsertedSafe(adapter, rv, 4);
        YYRecyclerViewKtKt.notifyItemRangeInsertedSafe(adapter, rv, 5, 2);
        YYRecyclerViewKtKt.notifyItemRemovedSafe(adapter, rv, 6);
        YYRecyclerViewKtKt.notifyItemRangeRemovedSafe(adapter, rv, 7, 2);
        // Single-item calls record a count of 1, for example notifyItemInsertedSafe(4) gives i4,1.
        assertEquals("[all, c1,1, c2,3, i4,1, i5,2, r6,1, r7,2]", events.toString());

        events.clear();
        // While the view is computing layout, the change must not reach the adapter yet.
        computing[0] = true;
        YYRecyclerViewKtKt.notifyItemChangedSafe(adapter, rv, 3);
        assertTrue(events.isEmpty());
        computing[0] = false;
        // The posted change arrives only once the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[c3,1]", events.toString());
    }
}
