/*
 * Provides the actual definitions of the Res extension properties that list every drawable,
 * string, string array, plural and font resource by name. Each map is built lazily on first read
 * and starts empty. Nothing in this file adds entries, so all five maps stay empty. They are
 * exposed as read-only Map but backed by LinkedHashMap, which keeps insertion order.
 */
package cyrinix.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The delegate lives in a private top-level value, so every read of the property returns the same
 * map instance. Kotlin's default lazy is synchronized, so concurrent first reads still share one
 * map.
 */
private val allDrawableResourcesDelegate = lazy { LinkedHashMap<String, DrawableResource>() }

/**
 * The Map type gives callers no mutating methods, even though the object behind it is a
 * LinkedHashMap.
 */
@ExperimentalResourceApi
val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate

private val allStringResourcesDelegate = lazy { LinkedHashMap<String, StringResource>() }

@ExperimentalResourceApi
val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

private val allStringArrayResourcesDelegate = lazy { LinkedHashMap<String, StringArrayResource>() }

@ExperimentalResourceApi
val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate = lazy { LinkedHashMap<String, PluralStringResource>() }

@ExperimentalResourceApi
val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesDelegate

private val allFontResourcesDelegate = lazy { LinkedHashMap<String, FontResource>() }

@ExperimentalResourceApi
val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
