/*
 * Keeps a bounded, oldest-first log of recent chat messages and system events and turns it into
 * the history JSON message sent to web clients. The capacity is read from a supplier on every add
 * and every serialization, so a changed setting takes effect without rebuilding the buffer, while
 * updateCapacity trims stored entries at once. All access to the deque is synchronized on it, and
 * getSnapshot returns a copy so callers can iterate without holding the lock.
 */
package com.github.dordario.simplewebchat.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

public class ChatHistoryBuffer {
    private final IntSupplier capacitySupplier;
    private final ArrayDeque<WebServerManager.ChatMessage> chatHistory = new ArrayDeque<>();

    public ChatHistoryBuffer(IntSupplier capacitySupplier) {
        // A null supplier falls back to a fixed capacity of 30.
        this.capacitySupplier = capacitySupplier != null ? capacitySupplier : () -> 30;
    }

    public ChatHistoryBuffer(int initialCapacity) {
        // The capacity stays fixed at this value; updateCapacity can still trim entries, but later
        // adds keep evicting against the original number.
        this(() -> initialCapacity);
    }

    public void addMessage(String sender, String message, long timestamp) {
        addMessage(new WebServerManager.ChatMessage(sender, message, timestamp));
    }

    public void addMessage(String id, String sender, String message, long timestamp) {
        addMessage(new WebServerManager.ChatMessage(id, "chat", null, sender, message, timestamp));
    }

    public void addEvent(String type, String event, String message, long timestamp) {
        addMessage(new WebServerManager.ChatMessage(type, event, null, message, timestamp));
    }

    public void addEvent(String id, String type, String event, String message, long timestamp) {
        addMessage(new WebServerManager.ChatMessage(id, type, event, null, message, timestamp));
    }

    /**
     * Removes every entry with that id and returns true if any matched; null or blank ids never
     * match.
     */
    public boolean removeMessageById(String id) {
        if (id == null || id.isBlank()) return false;
        synchronized (chatHistory) {
            return chatHistory.removeIf(msg -> id.equals(msg.id()));
        }
    }

    /**
     * A capacity of 0 or less empties the buffer and drops the message. Otherwise the oldest
     * entries are evicted until one slot is free: at capacity 3 holding 3 messages, one is removed
     * before the new one is appended, and a capacity lowered since the last add shrinks the buffer
     * here too.
     */
    public void addMessage(WebServerManager.ChatMessage msg) {
        int maxSize = capacitySupplier.getAsInt();
        if (maxSize <= 0) {
            synchronized (chatHistory) {
                chatHistory.clear();
            }
            return;
        }
        synchronized (chatHistory) {
            while (chatHistory.size() >= maxSize) {
                chatHistory.pollFirst();
            }
            chatHistory.addLast(msg);
        }
    }

    public void updateCapacity(int newCapacity) {
        synchronized (chatHistory) {
            if (newCapacity <= 0) {
                chatHistory.clear();
            } else {
                while (chatHistory.size() > newCapacity) {
                    chatHistory.pollFirst();
                }
            }
        }
    }

    public List<WebServerManager.ChatMessage> getSnapshot() {
        synchronized (chatHistory) {
            return new ArrayList<>(chatHistory);
        }
    }

    public void clear() {
        synchronized (chatHistory) {
            chatHistory.clear();
        }
    }

    public int size() {
        synchronized (chatHistory) {
            return chatHistory.size();
        }
    }

    /**
     * Entries whose type is "system" are written with their event and no sender; every other type
     * is written as a chat entry with sender and no event.
     */
    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "history");
        JsonArray messagesArray = new JsonArray();
        int maxSize = capacitySupplier.getAsInt();
        if (maxSize > 0) {
            synchronized (chatHistory) {
                // Only the newest maxSize entries are sent
                int toSkip = Math.max(0, chatHistory.size() - maxSize);
                // The skip covers a capacity lowered without updateCapacity: with 30 stored and
                // the supplier now returning 20, the oldest 10 are left out.
                int count = 0;
                for (WebServerManager.ChatMessage msg : chatHistory) {
                    if (count++ < toSkip) continue;
                    JsonObject msgObj = new JsonObject();
                    if ("system".equals(msg.type())) {
                        msgObj.addProperty("type", "system");
                        if (msg.id() != null) {
                            msgObj.addProperty("id", msg.id());
                        }
                        msgObj.addProperty("event", msg.event());
                        msgObj.addProperty("message", msg.message());
                        msgObj.addProperty("timestamp", msg.timestamp());
                    } else {
                        msgObj.addProperty("type", "chat");
                        if (msg.id() != null) {
                            msgObj.addProperty("id", msg.id());
                        }
                        msgObj.addProperty("sender", msg.sender());
                        msgObj.addProperty("message", msg.message());
                        msgObj.addProperty("timestamp", msg.timestamp());
                    }
                    messagesArray.add(msgObj);
                }
            }
        }
        json.add("messages", messagesArray);
        return json.toString();
    }
}
