public class PageLoader extends Thread {

	PageCache cache;
	
	int page = -1;
	int token = -1;
	static int progress = 0;
	
	public PageLoader(PageCache cache,int page,int token) {
		PageCache.setMode(9);
		PageCache.current = this;
		this.cache = cache;
		this.page = page;
		this.token = token;
		// Starts loading at once, so every field must be set before this call.
		start();
	}
	
	public void run() {
		synchronized(this) {
			cache.load(page);
			progress = 100;
			try { Thread.sleep(500); } catch (Exception e) {}
			PageCache.current = null;
			// A token of -1 skips cancelling the task and flushing.
			if (token != -1) {
				Tasks.cancel(token,0);
				cache.flush();
			}
		}
	}
}
