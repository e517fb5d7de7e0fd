// Stand-in for com.github.bribelio.slidetounlock.ISlideListener of a slide-to-unlock widget that
// is not served on Maven Central. Own code written from the app's calls.
package com.github.bribelio.slidetounlock;

public interface ISlideListener {

    /**
     * The user let go of the handle. isReversed is true when the handle had been slid all the way
     * to the opposite edge, where it now stays (the layout is reversed until reset()); false when
     * it was let go short of the edge and went back to its start.
     */
    void onSlideDone(SlideLayout slideLayout, boolean isReversed);
}
