/*
 * Declares a SetLicense subtype that adds no fields or behaviour of its own.
 */
package com.dalveza.runtimeintelligence.api;

public class SubLicense extends SetLicense
{
}
