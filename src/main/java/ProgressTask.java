/**
 * Runs one loading step on its own thread: the constructor switches the canvas to screen 9,
 * registers itself as loadingTask and starts, then run loads the stage, reports full progress,
 * waits half a second and passes its command on.
 */
public class ProgressTask extends Thread {

	GameCanvas canvas;
	
	int type = -1;
	int command = -1;
	static int progress = 0;
	
	public ProgressTask(GameCanvas canvas,int type,int command) {
		GameCanvas.setScreen(9);
		GameCanvas.loadingTask = this;
		this.canvas = canvas;
		this.type = type;
		this.command = command;
		start();
	}
	
	public void run() {
		synchronized(this) {
			canvas.enterStage(type);
			progress = 100;
			try { Thread.sleep(500); } catch (Exception e) {}
			// Clears loadingTask only if it is still this task, so a task started during the sleep
			// keeps its entry.
			if (GameCanvas.loadingTask == this) GameCanvas.loadingTask = null;
			// A command of -1 skips handing it on and restarting input.
			if (command != -1) {
				GameMidlet.handleCommand(command,0);
				canvas.resumeGame();
			}
		}
	}
}
