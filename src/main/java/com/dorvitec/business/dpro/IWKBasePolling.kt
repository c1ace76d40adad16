package com.dorvitec.business.dpro

/**
 * The app's polling hook, given by IBConfig.wkBasePolling; this app gives none.
 */
interface IWKBasePolling
