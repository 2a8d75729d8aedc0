/*
 * Lets a component reach the application object that reports its screens.
 */
package com.alvelix.solidalarmcore.analytics;

/**
 * A component that reports its screens through the application.
 */
public interface IAnalyticsClient {
	AnalyticsApplication getAnalyticsApplication();
}
