/*
 * A script that also carries a description, empty by default, printed in its COMMAND header line
 * ahead of the script body from toString2.
 */
package mdh.gamescroll;

public class Command extends Script {
	static final long serialVersionUID = 5108106655436759929L;

	// Description of command
	private String desc_ = "";

	public Command(String id) {
		super(id);
	}

	public String getDesc() {
		return desc_;
	}

	public void setDesc(String d) {
		desc_ = d;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("COMMAND ").append(id()).append(" desc=").append(desc_).
			append('\n');
		toString2(sb);
		return sb.toString();
	}

}
