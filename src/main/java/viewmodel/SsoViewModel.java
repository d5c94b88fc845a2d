package viewmodel;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import json.JsonResponse;

/**
 * Keeps the SSO account chooser's state across configuration changes. The subscriber list is held
 * by reference, so the chooser and its adapter keep sharing the same list.
 */
public class SsoViewModel extends ViewModel {
    private int selectedPosition = 0;
    /** The chooser starts with its top row checked. */
    private boolean lastAccountSelected = true;
    private JsonResponse primarySubscriber;
    private ArrayList<JsonResponse> subscriberList = new ArrayList<>();
    private JsonResponse subscribers;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public boolean isLastAccountSelected() {
        return lastAccountSelected;
    }

    public void setLastAccountSelected(boolean lastAccountSelected) {
        this.lastAccountSelected = lastAccountSelected;
    }

    public JsonResponse getPrimarySubscriber() {
        return primarySubscriber;
    }

    public void setPrimarySubscriber(JsonResponse primarySubscriber) {
        this.primarySubscriber = primarySubscriber;
    }

    public ArrayList<JsonResponse> getSubscriberList() {
        return subscriberList;
    }

    public void setSubscriberList(ArrayList<JsonResponse> subscriberList) {
        this.subscriberList = subscriberList;
    }

    public JsonResponse getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(JsonResponse subscribers) {
        this.subscribers = subscribers;
    }
}
