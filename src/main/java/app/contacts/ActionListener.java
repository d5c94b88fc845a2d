/*
 * Declares two callbacks: one carries a selected position, the other signals a dismissal.
 */
package app.contacts;

public interface ActionListener
{
    void onSelected(final int position);

    void onDismissed();
}
