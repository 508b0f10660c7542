/*
 * Gives the design-system module the actual Res properties that list its resources by name for
 * each of the five kinds. Each is an empty LinkedHashMap created on first access and typed as a
 * read-only Map.
 */
package cyrinix.core.designsystem.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy delegate is stored in a hidden backing field, so each property still yields one shared
 * map per kind. This matches the separately named delegates used elsewhere.
 */
@ExperimentalResourceApi
val Res.allDrawableResources: Map<String, DrawableResource> by lazy { LinkedHashMap<String, DrawableResource>() }

@ExperimentalResourceApi
val Res.allStringResources: Map<String, StringResource> by lazy { LinkedHashMap<String, StringResource>() }

@ExperimentalResourceApi
val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { LinkedHashMap<String, StringArrayResource>() }

@ExperimentalResourceApi
val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { LinkedHashMap<String, PluralStringResource>() }

@ExperimentalResourceApi
val Res.allFontResources: Map<String, FontResource> by lazy { LinkedHashMap<String, FontResource>() }
