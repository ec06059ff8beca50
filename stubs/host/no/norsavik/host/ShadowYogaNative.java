// Stand-in for Yoga's native layout engine (see ShadowSoLoader): its native calls do nothing, and
// these give Yoga's configs and nodes a handle, so shadow nodes can be made; the host calls their
// measure functions as the engine would.
package no.norsavik.host;

import com.facebook.yoga.YogaNative;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YogaNative.class)
public class ShadowYogaNative {
  private static final AtomicLong handles = new AtomicLong();

  @Implementation
  protected static long jni_YGConfigNewJNI() {
    return handles.incrementAndGet();
  }

  @Implementation
  protected static long jni_YGNodeNewJNI() {
    return handles.incrementAndGet();
  }

  @Implementation
  protected static long jni_YGNodeNewWithConfigJNI(long config) {
    return handles.incrementAndGet();
  }
}
