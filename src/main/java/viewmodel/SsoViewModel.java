/*
 * Keeps the sign-on chooser's state in plain fields, so it survives a rotation. Nothing is
 * observed; the screen reads the values back itself after it is recreated.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import json.JsonResponse;

/**
 * The single sign-on account chooser's state, kept across configuration changes: the subscribers
 * offered, the primary one and the choice.
 */
public class SsoViewModel extends ViewModel {

    /**
     * Starts at 0, the first subscriber in the list.
     */
    private int selectedPosition;
    /**
     * Starts true until the screen records another choice.
     */
    private boolean lastAccountSelected = true;
    private JsonResponse primarySubscriber;
    /**
     * Starts empty; the setter stores the list it is given, not a copy.
     */
    private ArrayList<JsonResponse> subscriberList = new ArrayList<>();
    /**
     * Kept separately from the subscriber list and the primary subscriber; the setters never link
     * the three.
     */
    private JsonResponse subscribers;

    public int getSelectedPosition() { return selectedPosition; }

    public void setSelectedPosition(int selectedPosition) { this.selectedPosition = selectedPosition; }

    public boolean isLastAccountSelected() { return lastAccountSelected; }

    public void setLastAccountSelected(boolean lastAccountSelected) { this.lastAccountSelected = lastAccountSelected; }

    public JsonResponse getPrimarySubscriber() { return primarySubscriber; }

    public void setPrimarySubscriber(JsonResponse primarySubscriber) { this.primarySubscriber = primarySubscriber; }

    public ArrayList<JsonResponse> getSubscriberList() { return subscriberList; }

    public void setSubscriberList(ArrayList<JsonResponse> subscriberList) { this.subscriberList = subscriberList; }

    public JsonResponse getSubscribers() { return subscribers; }

    public void setSubscribers(JsonResponse subscribers) { this.subscribers = subscribers; }
}
