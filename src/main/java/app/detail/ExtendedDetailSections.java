/*
 * Concrete detail page builder that uses DetailSectionsBase unchanged.
 */
package app.detail;

public class ExtendedDetailSections extends DetailSectionsBase {
}
