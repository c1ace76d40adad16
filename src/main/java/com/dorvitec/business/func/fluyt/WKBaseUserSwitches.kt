package com.dorvitec.business.func.fluyt

/** The user's switches of the ad layer (FluytManager.userSwitches); nothing reads one yet. */
class WKBaseUserSwitches
