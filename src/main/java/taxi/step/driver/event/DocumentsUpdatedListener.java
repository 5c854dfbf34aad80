package taxi.step.driver.event;

// Listener для обновления списка непросмотренных документов
public interface DocumentsUpdatedListener {
	/**
	 * Carries no data; listeners must reload the unviewed document list themselves.
	 */
	void onDocumentsUpdated();
}
