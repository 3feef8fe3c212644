package com.renrilia.event;

/**
 * Stand-in for the host framework: an event handed to an event server.
 */
public class Event {
}
