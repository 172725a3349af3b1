/*
 * Stand-in for the SwipeStack view library, which no registry here serves: only its two listener
 * interfaces, with the methods that VotingFragment implements. The app shows its cards in an
 * AdapterViewFlipper, not in this view.
 */
package link.fls.swipestack;

public class SwipeStack {

    public interface SwipeStackListener {
        void onViewSwipedToLeft(int position);

        void onViewSwipedToRight(int position);

        void onStackEmpty();
    }

    public interface SwipeProgressListener {
        void onSwipeStart(int position);

        void onSwipeProgress(int position, float progress);

        void onSwipeEnd(int position);
    }
}
