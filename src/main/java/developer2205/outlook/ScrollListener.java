/*
 * Callback given a MyScrollView with its new and previous scroll offsets.
 */
package developer2205.outlook;

interface ScrollListener
{
    void onScrollChanged(MyScrollView scrollView, int l, int t, int oldl, int oldt);
}
