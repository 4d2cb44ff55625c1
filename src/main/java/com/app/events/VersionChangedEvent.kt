package com.app.events

/**
 * Posted when the server's profile version differs from the stored one.
 */
class VersionChangedEvent
