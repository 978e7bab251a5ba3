/*
 * Routes named events to subscribers. publish, subscribe and unsubscribe each only submit a task
 * to the executor, and every task body runs under the lock on subscribersByAction, so one task at
 * a time changes the two maps and the pending queue. publish adds a PendingEvent and then submits
 * a dispatchPending task, which matches queued events against subscribersByAction and calls
 * onReceive on each matching EventSubscriber. actionsBySubscriber mirrors the action map in
 * reverse so that unsubscribe can find every set a subscriber is in.
 */
package com.privito.sdk.vast;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

/**
 * Delivers published events to their subscribers.
 * Thread safe.
 * All methods are asynchronous
 * @see EventSubscriber
 */
public class EventManager {

    /**
     * Events waiting for the next dispatch. It is filled only inside the lock and emptied by
     * dispatchPending once their deliveries are collected.
     */
    @NonNull
    @VisibleForTesting
    final Queue<PendingEvent> pendingEvents = new LinkedBlockingQueue<>();

    /**
     * Maps an action name to its subscribers. A key is removed once its set becomes empty, so a
     * lookup returns either null or a non-empty set.
     */
    @NonNull
    private final Map<String, Set<EventSubscriber>> subscribersByAction = new HashMap<>();

    /**
     * Reverse index of subscribersByAction, kept in step by subscribe and unsubscribe so that
     * removing a subscriber needs no scan over all actions.
     */
    @NonNull
    private final Map<EventSubscriber, Set<String>> actionsBySubscriber = new HashMap<>();

    @NonNull
    private final ExecutorService executor;

    /**
     * One worker thread runs tasks one at a time in submission order, so a subscribe issued before
     * a publish is already in effect when that publish is dispatched.
     */
    private EventManager() {
        this(Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r);
            }
        }));
    }

    /**
     * Lets tests supply their own executor. When that executor has more than one thread, the lock
     * rather than the executor keeps the maps consistent.
     */
    @VisibleForTesting
    EventManager(@NonNull ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Adds value to the set stored under key and creates that set on first use. A duplicate value
     * leaves the HashSet unchanged, and HashMap accepts a null key.
     */
    @VisibleForTesting
    static <K, V> void addToSetMap(@Nullable K key, @NonNull V value, Map<K, Set<V>> map) {
        Set<V> secondaryList = map.get(key);
        if (secondaryList == null) {
            secondaryList = new HashSet<>();
            map.put(key, secondaryList);
        }
        secondaryList.add(value);
    }


    /**
     * Returns shared (thread safe) instance of {@link EventManager}
     */
    public static EventManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Adds event to delivery queue and initiates delivery attempt
     *
     * @param context Context in which event occurred
     * @param action  Action is an unique event identifier
     * @param data    Event params
     */
    public void publish(@NonNull final Context context, @NonNull final String action, @Nullable final Bundle data) {
        // Adding the event and scheduling dispatch are separate tasks, so delivery waits behind
        // any task already queued. For example, publish(A) followed by unsubscribe(S) queues P, U;
        // P then queues dispatch after U, so S never receives A.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (subscribersByAction) {
                    pendingEvents.add(new PendingEvent(action, data));
                    dispatchPending(context);
                }
            }
        });
    }

    @VisibleForTesting
    void dispatchPending(@NonNull final Context context) {
        // Runs as its own task, so the publishing task's lock is released before delivery;
        // subscribers are then called on the executor thread while this task holds the lock.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (subscribersByAction) {
                    int size = pendingEvents.size();
                    if (size > 0) {
                        List<Delivery> deliveries = new ArrayList<>(size);
                        // Deliveries are collected before the queue is cleared. An event whose
                        // action has no subscribers gets no Delivery but is still cleared, so it
                        // is dropped rather than kept for a later subscriber.
                        for (PendingEvent event : pendingEvents) {
                            Set<EventSubscriber> subscribers = subscribersByAction.get(event.action);
                            if (subscribers != null) {
                                deliveries.add(new Delivery(event, subscribers));
                            }
                        }
                        pendingEvents.clear();
                        for (Delivery delivery : deliveries) {
                            // The Delivery holds the live set from the map. A subscribe or
                            // unsubscribe made inside onReceive only queues a task that waits for
                            // this lock, so the set cannot change during this loop.
                            for (EventSubscriber subscriber : delivery.subscribers) {
                                subscriber.onReceive(context, delivery.event.action, delivery.event.data);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Subscribes "subscriber" to the list of events
     *
     * @param subscriber "subscriber" to notify
     * @param actions    List of events to handle
     */
    public void subscribe(@NonNull final EventSubscriber subscriber, @Nullable final List<String> actions) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (subscribersByAction) {
                    // A null or empty list files the subscriber under the literal key "null", so
                    // it then matches only events published with the action "null".
                    if ((actions == null) || actions.isEmpty()) {
                        addToSetMap("null", subscriber, subscribersByAction);
                        addToSetMap(subscriber, "null", actionsBySubscriber);
                    } else {
                        for (String action : actions) {
                            addToSetMap(action, subscriber, subscribersByAction);
                            addToSetMap(subscriber, action, actionsBySubscriber);
                        }
                    }
                }
            }
        });
    }

    /**
     * Removes "subscriber" from all its events
     *
     * @param subscriber "subscriber" to free
     */
    public void unsubscribe(@Nullable final EventSubscriber subscriber) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (subscribersByAction) {
                    // Removing the reverse entry first yields exactly the actions to visit. An
                    // unknown or null subscriber has no entry, so nothing changes.
                    Set<String> actions = actionsBySubscriber.remove(subscriber);
                    if (actions != null) {
                        for (String action : actions) {
                            Set<EventSubscriber> list = subscribersByAction.get(action);
                            if (list != null) {
                                list.remove(subscriber);
                                // Dropping empty sets keeps the rule that dispatchPending sees
                                // either null or a non-empty set for an action.
                                if (list.size() <= 0) {
                                    subscribersByAction.remove(action);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps information about published event
     */
    @VisibleForTesting
    static class PendingEvent {
        /**
         * Used as the lookup key in subscribersByAction at dispatch time, not at publish time.
         */
        @Nullable
        final String action;

        /**
         * Handed to each subscriber as is, so every subscriber of the event receives the same
         * Bundle instance.
         */
        @Nullable
        final Bundle data;

        PendingEvent(@Nullable String action, @Nullable Bundle data) {
            this.action = action;
            this.data = data;
        }
    }

    /**
     * Pairs one event with the subscriber set found for its action. These pairs are built while
     * the queue is read, so the queue can be cleared before any callback runs.
     */
    @VisibleForTesting
    static class Delivery {
        @NonNull
        final PendingEvent event;

        @NonNull
        final Set<EventSubscriber> subscribers;

        Delivery(@NonNull PendingEvent event, @NonNull Set<EventSubscriber> subscribers) {
            this.event = event;
            this.subscribers = subscribers;
        }
    }

    /**
     * Thread safe Singleton EventManager's holder
     */
    private static class InstanceHolder {
        /**
         * Created on the first getInstance call, when the JVM initialises this holder class; class
         * initialisation runs only once, even with concurrent callers.
         */
        private static final EventManager instance = new EventManager();
    }
}
