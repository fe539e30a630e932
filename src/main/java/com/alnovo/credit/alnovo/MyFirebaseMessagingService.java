/*
 * Subclasses FirebaseMessagingService without overrides, so messages get only the inherited
 * handling.
 */
package com.alnovo.credit.alnovo;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
}
