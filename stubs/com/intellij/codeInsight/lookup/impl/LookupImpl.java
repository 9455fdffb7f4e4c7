// Host IDE stand-in: a lookup, its items and its current item.
package com.intellij.codeInsight.lookup.impl;

import com.intellij.codeInsight.lookup.*;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Key;
import kotlin.Pair;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LookupImpl implements Lookup, Disposable {
  private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();
  private LookupArranger arranger;
  private LookupFocusDegree lookupFocusDegree = LookupFocusDegree.FOCUSED;
  private boolean lookupDisposed;
  private List<LookupElement> items = List.of();
  private LookupElement currentItem;

  public LookupImpl(LookupArranger arranger) { this.arranger = arranger; }

  public LookupArranger getArranger() { return arranger; }

  public void setArranger(LookupArranger arranger) { this.arranger = arranger; }

  public LookupFocusDegree getLookupFocusDegree() { return lookupFocusDegree; }

  public void setLookupFocusDegree(LookupFocusDegree degree) { assertEdt(); lookupFocusDegree = degree; }

  public boolean isLookupDisposed() { return lookupDisposed; }

  public List<LookupElement> getItems() { return items; }

  public LookupElement getCurrentItem() { return currentItem; }

  public void setCurrentItem(LookupElement item) { assertEdt(); currentItem = item; }

  /**
   * Both flags are ignored and nothing is repainted: the stub only takes the arranger's items and
   * index, where IntelliJ's lookup also updates its shown list.
   */
  public void refreshUi(boolean mayCheckReused, boolean onExplicitAction) {
    assertEdt();
    Pair<List<LookupElement>, Integer> arranged = arranger.arrangeItems();
    items = arranged.getFirst();
    currentItem = arranged.getSecond() < 0 ? null : items.get(arranged.getSecond());
  }

  public <T> T getUserData(Key<T> key) { return (T)userData.get(key); }

  public <T> void putUserData(Key<T> key, T value) { userData.put(key, value); }

  private static void assertEdt() { assert Thread.currentThread().getName().startsWith("EDT"); }

  @Override
  public void dispose() { lookupDisposed = true; }
}
