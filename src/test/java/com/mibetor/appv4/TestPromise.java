/*
 * Records one settlement from any thread and lets the test thread wait for it: resolve or any
 * reject form counts the latch down once. value and rejection then block up to ten seconds and
 * fail the test if the promise settled the other way. A rejection is told apart by a non-null code
 * or message.
 */
package com.mibetor.appv4;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A promise as JavaScript holds one: settled once, by a module on any thread. */
public class TestPromise implements Promise {
  /**
   * The latch marks settlement and also publishes the fields written before countDown to the
   * thread that awaits it.
   */
  private final CountDownLatch settled = new CountDownLatch(1);
  private volatile Object value;
  private volatile String code;
  public volatile String message;

  @Override
  public void resolve(Object value) {
    // A second settle of either kind fails this assertion, on the thread that settles.
    assertTrue("settled twice", settled.getCount() == 1);
    this.value = value;
    settled.countDown();
  }

  @Override
  public void reject(String code, String message) {
    assertTrue("settled twice", settled.getCount() == 1);
    this.code = code;
    this.message = message;
    settled.countDown();
  }

  @Override
  public void reject(String code, String message, Throwable throwable) {
    reject(code, message);
  }

  @Override
  public void reject(Throwable throwable) {
    // With no code, rejection() returns throwable.toString(), which begins with the exception's
    // class name.
    reject(null, throwable.toString());
  }

  @Override
  public void reject(String message) {
    reject(null, message);
  }

  public boolean isSettled() {
    return settled.getCount() == 0;
  }

  private void await() throws InterruptedException {
    assertTrue("promise never settled", settled.await(10, TimeUnit.SECONDS));
  }

  @SuppressWarnings("unchecked")
  public <T> T value() throws InterruptedException {
    await();
    if (code != null || message != null) {
      fail("rejected " + code + ": " + message);
    }
    return (T) value;
  }

  /** The rejection's code, or its message where it has no code. */
  public String rejection() throws InterruptedException {
    await();
    if (code == null && message == null) {
      fail("resolved " + value);
    }
    return code != null ? code : message;
  }
}
