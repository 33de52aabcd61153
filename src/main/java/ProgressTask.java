public class ProgressTask extends Thread {

	GameCanvas cache;
	
	int type = -1;
	int state = -1;
	static int progress = 0;
	
	public ProgressTask(GameCanvas cache,int type,int state) {
		GameCanvas.setScreen(9);
		GameCanvas.screen = this;
		this.cache = cache;
		this.type = type;
		this.state = state;
		// Starts loading at once, so every field must be set before this call.
		start();
	}
	
	public void run() {
		synchronized(this) {
			cache.enterStage(type);
			progress = 100;
			try { Thread.sleep(500); } catch (Exception e) {}
			if (GameCanvas.screen == this) GameCanvas.screen = null;
			// A state of -1 skips handing on the command and restarting input.
			if (state != -1) {
				GameMidlet.handleCommand(state,0);
				cache.startGame();
			}
		}
	}
}
