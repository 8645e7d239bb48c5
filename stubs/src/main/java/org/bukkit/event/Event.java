/*
 * Stand-in for the Paper API: the base of every event the server fires.
 */
package org.bukkit.event;

public abstract class Event {
}
