package lorratec.om.image;

/**
 * Indique des actions liées aux transformations d'enregistrement
 */
public interface CorregistrationAction {
}
