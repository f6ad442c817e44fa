// Stand-in for the push SDK's message (README, "Stand-ins"): only its data.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
