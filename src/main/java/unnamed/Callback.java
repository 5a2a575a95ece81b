/*
 * Hosts a small bytecode interpreter for game scripts. parseProgram checks a program image and
 * unpacks it into a string pool, a three-int-per-function table and one code buffer; loadProgram
 * then resets the registers and builds the object heap. invoke starts an entry function, and
 * execute steps through opcodes on an int stack whose frames hold arguments, locals and three
 * saved registers. Objects travel as int handles: high bits give a kind, the low 12 bits a heap
 * slot. Opcode 39 sends numbered calls to callSystem, which passes unknown numbers down a chain of
 * dispatchers ending in callSettings.
 */
package unnamed;

import com.melmelix.crown.CrownMIDlet;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Loads a compiled script program and runs it on a small stack machine;
 * the script reaches the game through numbered native calls.
 */
public class Callback {
	/**
	 * Global variables, sized by the program header. A variable reference with bit 31 clear
	 * indexes this array through its low 30 bits, so 0x00000003 is the fourth global.
	 */
	protected int[] globals;
	/**
	 * Operand stack shared by every frame, sized from the program header. A call leaves its
	 * arguments, then the callee's zeroed locals, then three saved words: the caller's frame base,
	 * the caller's function index and the return pc.
	 */
	protected int[] stack;
	/**
	 * Index of the top stack entry, or -1 when the stack is empty. After every opcode that does
	 * not jump, execute adds that opcode's table delta to it.
	 */
	protected int stackTop; //堆栈顶部
	/**
	 * Stack index of the current frame's first argument. A variable reference with bit 31 set is
	 * an offset from here, and value returns write their result at this index.
	 */
	protected int frameBase; //基地址
	/**
	 * Byte offset into code of the next opcode. Jump operands are added to the current function's
	 * code start, so pc always holds an absolute offset into the shared buffer.
	 */
	protected int pc; //指针
	/**
	 * Index into funcTable of the running function. Entries 0 to 5 are entry points that invoke
	 * starts directly; a return opcode inside them ends execute instead of popping a frame.
	 */
	protected int funcIndex; //函数地址
	/**
	 * Object slots addressed by the low 12 bits of a handle. Slots 0 to 63 form the ring of
	 * temporaries that addObject overwrites. Slots from 64 on are handed out by allocSlot and
	 * given back by freeSlot.
	 */
	protected Object[] heap;
	/**
	 * Free-list links: for a free slot, the index of the next free slot. The list is circular and
	 * passes through the head slot heapFree, which is never handed out itself.
	 */
	protected short[] heapNext;
	/**
	 * Head of the circular free list; loadProgram fixes it at 64, the first slot past the
	 * temporary ring.
	 */
	protected int heapFree;
	/**
	 * Next ring slot, 0 to 63, that addObject will overwrite. It wraps with & 63, so the 65th
	 * temporary replaces the first.
	 */
	protected int heapCursor;
	/**
	 * String constant pool from the string section. A value with bit 31 set names entry (value &
	 * 0x7fffffff) here.
	 */
	protected String[] strings;
	/**
	 * Bytecode of all functions packed back to back from offset 0; funcTable gives each function's
	 * start and end offsets within it.
	 */
	protected byte[] code;
	/**
	 * Read at funcIndex * 3: a packed header word whose low 16 bits give the count of locals, then
	 * the code start, then the code end, both offsets into code.
	 */
	protected int[] funcTable;
	/**
	 * Set by native 381. Unless execute was started with resume set, it saves the frame and
	 * returns at the next opcode boundary.
	 */
	protected boolean suspended;
	/**
	 * Snapshot made by saveFrame: frameBase, pc and funcIndex, followed by stack[0..stackTop].
	 * Null when no script is suspended; restoreFrame clears it after copying it back.
	 */
	protected int[] savedFrame;
	/**
	 * Always funcIndex * 3, the first funcTable entry of the running function. execute reads the
	 * code end through it, so it must change whenever funcIndex does.
	 */
	protected int funcBase;
	/**
	 * Set by setResult. The next invoke(3) clears it and resumes the saved frame.
	 */
	protected boolean pendingResult;
	/**
	 * View manager driven by the UI natives; several natives test it for null before calling it.
	 */
	protected ViewManager host;

	/**
	 * Two strings that native 870 stores and natives 871 and 872 read back. Being static, every
	 * Callback instance shares the same values.
	 */
	private static String hintText;
	private static String titleText;

	/**
	 * Plain integer slots for scripts: native 875 sets A, B and C together, 880 sets D, and 876 to
	 * 879 read them. Static, so shared across instances.
	 */
	private static int stateFlagA;
	private static int stateFlagB;
	private static int stateFlagC;
	private static int stateFlagD;

	/**
	 * Length in bytes of each opcode, opcode byte included, indexed by opcode. execute adds it to
	 * pc after any case that does not jump. Example: opcode 51 is 5 bytes, one opcode byte and a
	 * four-byte constant.
	 */
	public static final byte[] opcodeSizes;
	/**
	 * Net change to stackTop for each opcode, applied after its case. Binary operators pop two and
	 * push one, hence -1; opcode 55 consumes array, index and value, hence -3. Cases that jump,
	 * call or return adjust the stack themselves and skip this step.
	 */
	public static final byte[] opcodeStackDeltas;

	static {
		opcodeSizes = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 3, 3, 3, 4, 1, 1, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 5, 3, 2, 1, 1, 2, 1, 3, 1, 1};
		opcodeStackDeltas = new byte[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, -1, -1, -1, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, 1, 1, 1, -1, -3, 0,
				-1, 1, -1, -3};
		// Scratch buffer that readString reuses for strings shorter than 256 characters.
		charBuffer = new char[256];
	}

	/**
	 * Only stores the host. loadProgram must run before invoke, because the stack, heap and
	 * function table are still null until then.
	 */
	public Callback(ViewManager host)
	{
		this.host = host;
	}

	/**
	 * Takes effect only at the next opcode boundary: the running execute call, if it was not
	 * started with resume set, saves the frame there and returns.
	 */
	public void suspend()
	{
		suspended = true;
	}

	/**
	 * Hands a value to a suspended script. It overwrites the last word of the snapshot, which is
	 * the saved top of stack, so the result a suspending native call pushed is replaced by this
	 * value once the frame is restored. The flag lets the next invoke(3) resume.
	 */
	public void setResult(int result)
	{
		pendingResult = true;
		if(savedFrame != null)
			savedFrame[savedFrame.length-1] = result;
	}

	/**
	 * Example: stackTop 4 gives an 8-word snapshot, three registers followed by stack[0..4]. The
	 * live stack is left as it is; restoreFrame later copies the words back over it.
	 */
	protected void saveFrame()//函数堆栈
	{
		int i = 0;
		savedFrame = new int[stackTop + 4];
		savedFrame[i++] = frameBase;
		savedFrame[i++] = pc;
		savedFrame[i++] = funcIndex;
		if (stackTop >= 0)
			System.arraycopy(stack, 0, savedFrame, i, stackTop + 1);
	}

	/**
	 * Clears suspension before resuming; with no snapshot it only clears the flag. execute
	 * continues from the saved pc, which already points past the native call that suspended the
	 * script.
	 */
	protected void restoreFrame()
	{
		suspended = false;
		int[] frame;
		if (savedFrame != null) {
			frame = savedFrame;
			savedFrame = null;
		} else
			return;
		int i = 0;
		frameBase = frame[i++];
		pc = frame[i++];
		funcIndex = frame[i++];
		// funcBase has to follow funcIndex, because execute reads the code end through it.
		funcBase = funcIndex * 3;
		// The snapshot length minus the three register words is the number of stack entries;
		// example: an 8-word snapshot holds 5 entries, so stackTop becomes 4.
		stackTop = frame.length - 4;
		if (stackTop >= 0)
			System.arraycopy(frame, i, stack, 0, stackTop + 1);
		// Exceptions from the resumed script are printed and dropped, so the caller of invoke
		// never sees them.
		try {
			execute(false);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	//加载类执行
	public void loadProgram(byte[] loadbuf)
		throws IOException
	{
		// parseProgram throws before touching any field when the image is bad, so a failed load
		// leaves the previous program, registers and heap in place.
		parseProgram(loadbuf);

		// Registers start as an empty stack outside any frame; invoke sets them again for every
		// entry call.
		stackTop = -1;
		frameBase = -1;
		pc = 0;
		funcIndex = 0;

		// A fresh 256-slot heap: slots 0 to 63 hold temporaries, and slots 64 to 255 are chained
		// 64→65→…→255 with slot 64 as the list head.
		heap = new Object[0x100];
		heapNext = new short[0x100];
		for (int i = 0x40; i < 0xff; ++i)
			heapNext[i] = (short)(i + 1);
		// Closing the ring back at the head lets allocSlot detect exhaustion, which shows as the
		// head linking to itself.
		heapNext[0xff] = 0x40;
		heapFree = 0x40;
	}

	/**
	 * Reads a program image: a header tag, eight unused bytes, the global and stack sizes, two
	 * unused strings and an unused int, then an optional string section and a required code
	 * section, each opened by a short tag. Every mismatch throws IOException("error file!");
	 * fields are assigned only at the very end.
	 */
	public void parseProgram(byte[] loader) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(loader);
		DataInputStream is = new DataInputStream(bis);
		if (is.readInt() != 0x45474C00) {
			throw new IOException("error file!");
		}
		// Bytes after the header tag that the loader passes over.
		is.skip(8L);
		// Both sizes are read as signed shorts and widened with & 0xffff when the arrays are
		// built, so values up to 65535 work.
		short globalsCount = is.readShort();
		short stackSize = is.readShort();
		readString(is);
		readString(is);
		is.readInt();

		short s = is.readShort();
		String[] strings;
		// Optional string section: a count, then the total byte size of the strings, then strings
		// until that size is used up.
		if (s == 0x5354) {
			short count = is.readShort();
			if (count <= 0) {
				throw new IOException("error file!");
			}
			strings = new String[count];
			short len = is.readShort();
			short n = 0;
			// Each string costs its encoded size: one length byte for fewer than 128 chars, two
			// otherwise, plus two bytes per char. Example: "abc" takes 1 + 6 = 7 bytes off the
			// budget.
			while (len > 0) {
				String stx = readString(is);
				if (stx.length() < 128)
					len -= (1 + (stx.length() << 1));
				else
					len -= (2 + (stx.length() << 1));
				strings[n++] = stx;
			}
			// The byte budget must land exactly on zero and the number read must equal the
			// declared count, or the image is rejected.
			if (len != 0 || n != strings.length) {
				throw new IOException("error file!");
			}
			s = is.readShort();
		} else {
			// Without a string section the pool is empty, and the short just read must already be
			// the code-section tag.
			strings = new String[0];
		}

		// The code section is required; any other tag reaches the exception at the end of the
		// method.
		if (s == 0x4354) {
			short count = is.readShort();
			if (count <= 0) {
				throw new IOException("error file!");
			}
			// three ints per function: (name length << 16 | local count), code start, code end
			int[] funcTable = new int[(count << 1) + count];

			// Declared size of the whole section, per-function headers included, so the buffer is
			// larger than the code it will hold; the loop counts this size down to zero.
			int codeLen = is.readInt();
			byte[] codeBuffer = new byte[codeLen];
			int pos = 0;
			// Each function costs 1 + name length + 2 + 4 + code length bytes of the declared
			// size. Example: a 4-char name with 20 bytes of code uses 31. Names are skipped; only
			// code is kept, appended at pos.
			for (int i = 0, j = 0; i < count; ++i, j += 3) {
				int len = is.readByte() & 0xff;
				codeLen -= 1;
				is.skip(len);
				int remaining = codeLen - len;
				int secLen = is.readShort() & 0xffff;
				remaining -= 2;
				int l4 = is.readInt();
				remaining -= 4;
				// The upper half keeps the name length, the lower half the count of locals that
				// invoke and the call opcode reserve and zero.
				funcTable[j] = (len << 0x10) | secLen;
				funcTable[j + 1] = pos;
				is.read(codeBuffer, pos, l4);
				funcTable[j + 2] = pos + l4;
				pos += l4;
				codeLen = remaining - l4;
			}
			// Leftover declared bytes mean the function headers did not add up to the section
			// size.
			if (codeLen != 0) {
				throw new IOException("error file!");
			}
			is.close();
			bis.close();

			// Program state changes only here, after every check has passed.
			this.globals = new int[globalsCount & 0xffff];
			this.stack = new int[stackSize & 0xffff];
			this.strings = strings;
			this.funcTable = funcTable;
			this.code = codeBuffer;
			return;
		}
		throw new IOException("error file!");
	}

	private static char[] charBuffer;

	//读到长度为(char)len的字符串
	public static String readString(DataInputStream dis) throws IOException{
		// Length header: a byte with bit 7 clear is the length itself, 0 to 127; with bit 7 set,
		// its low 7 bits and the next byte form a 15-bit length. Example: 0x81 0x02 gives 258. The
		// chars follow as two-byte big-endian values.
		int len = dis.readByte();
		if((len & 0x80) != 0){
			len = ((len & 0x7f) << 8) + (dis.readByte() & 0xff);
		}

		// Short strings reuse the static buffer instead of allocating. The String constructor
		// copies the chars it is given, so the next call may overwrite the buffer.
		char[] chars = len < 256 ? charBuffer : new char[len];
		for(int i=0; i<len; i++){
			chars[i] = dis.readChar();
		}
		return new String(chars, 0, len);
	}

	/**
	 * Drops every program array and the saved frame. loadProgram must run again before invoke; the
	 * registers keep their old values until then.
	 */
	public void releaseProgram() {
		globals = null;
		stack = null;
		heap = null;
		heapNext = null;
		strings = null;
		funcTable = null;
		code = null;
		savedFrame = null;
	}

	/**
	 * Returns a free permanent slot index, 65 or above, taking the slot just after the head. When
	 * the head links to itself the ring is empty: the arrays grow by half and the new slots are
	 * spliced in right after the head. Example: a full 256-slot heap grows to 384 and slot 256 is
	 * returned.
	 */
	protected int allocSlot() {
		if (heapNext[heapFree] == heapFree) { //满则扩容
			int s = heap.length >> 1;
			Object[] newHeap = new Object[heap.length + s];
			short[] newHeapNext = new short[heap.length + s];
			System.arraycopy(heap, 0, newHeap, 0, heap.length);
			System.arraycopy(heapNext, 0, newHeapNext, 0, heap.length);
			for (int i = heap.length; i < newHeapNext.length; ++i)
				newHeapNext[i] = (short)(i + 1);
			// The last new slot links to what the head pointed at, which is the head itself, so
			// the ring is closed again.
			newHeapNext[newHeapNext.length - 1] = heapNext[heapFree];
			newHeapNext[heapFree] = (short)heap.length;
			heap = newHeap;
			heapNext = newHeapNext;
		}
		int idx = heapNext[heapFree] & 0xffff;
		// Unlinks the returned slot from the ring; its own link word stays stale until freeSlot
		// rewrites it.
		heapNext[heapFree] = heapNext[idx];
		return idx;
	}

	/**
	 * Returns a permanent slot to the free list; temporaries below 64 are never on the list, so
	 * they are ignored. Sprite2, Avatar and Sprite objects first release their resources and their
	 * ResourceCache entry.
	 */
	protected void freeSlot(int ref) {
		if ((ref & 0xfff) < 64) return;
		Object obj = heap[ref];
		if (obj instanceof Sprite2) {
			Sprite2 s = (Sprite2)obj;
			s.release();
			ResourceCache.release(s.name);
		}
		if (obj instanceof Avatar) {
			Avatar a = (Avatar)obj;
			a.stop();
			ResourceCache.release(a.key);
		}
		if (obj instanceof Sprite) {
			Sprite s = (Sprite)obj;
			if (s.avatar != null) {
				s.avatar.stop();
				ResourceCache.release(s.avatar.key);
			}
		}
		// Inserts the slot right after the head, so it is the next one allocSlot hands out.
		heap[ref] = null;
		short h = heapNext[heapFree];
		heapNext[heapFree] = (short)ref;
		heapNext[ref] = h;
	}

	/**
	 * Big-endian 16-bit read of code operands. The result is signed, so callers that need jump
	 * offsets or function indices mask it with 0xffff.
	 */
	public static short readShort2(byte[] data, int pc) {
		return (short)((data[pc] & 0xff) << 8 | data[pc + 1] & 0xff);
	}

	/**
	 * Big-endian 32-bit read, used by the push-int opcode.
	 */
	public static int readInt2(byte[] data, int pc) {
		return (data[pc] & 0xff) << 24 | (data[pc + 1] & 0xff) << 16 | (data[pc + 2] & 0xff) << 8 | data[pc + 3] & 0xff;
	}

	/**
	 * Resolves a variable reference: bit 31 clear names a global, bit 31 set names a slot relative
	 * to frameBase; bits 30 and 31 are masked off in both cases. Example: 0x80000002 reads
	 * stack[frameBase + 2], the frame's third argument or local.
	 */
	protected int readVar(int ref) {
		return (ref & 0x80000000) == 0
			? globals[ref & 0x3fffffff]
			: stack[frameBase + (ref & 0x3fffffff)];
	}

	/**
	 * Uses the same reference encoding as readVar.
	 */
	protected void writeVar(int ref, int v) {
		if ((ref & 0x80000000) == 0)
			globals[ref & 0x3fffffff] = v;
		else
			stack[frameBase + (ref & 0x3fffffff)] = v;
	}

	/**
	 * Bits 26 to 29 of a handle give the element kind: 0 boolean, 1 byte, 2 short, 3 int. Above 3
	 * it is an object array, so nothing is read; the result is an element handle that getObject
	 * resolves later. Example: index 5 on an object-array handle adds 5 << 12 and flag bit 25.
	 */
	protected int arrayLoad(int ref, int index) {
		int type = (ref >> 26) & 15;
		if (type > 3) return (ref | (index << 12) | 0x02000000);
		Object array = heap[ref & 0xfff];
		switch (type) {
		// Booleans come out as 1 or 0.
		case 0: return ((boolean[])array)[index] ? 1 : 0;
		case 1: return ((byte[])array)[index];
		case 2: return ((short[])array)[index];
		case 3: return ((int[])array)[index];
		default: return 0;
		}
	}

	/**
	 * For object arrays the int value is taken as a handle and the object it resolves to is
	 * stored. Primitive stores narrow the int by cast, so 300 stored into a byte array reads back
	 * as 44.
	 */
	protected void arrayStore(int ref, int index, int val) {
		int type = (ref >> 26) & 15;
		Object array = heap[ref & 0xfff];
		if (type > 3) {
			((Object[])array)[index] = getObject(val);
		} else
		switch (type) {
		case 0: ((boolean[])array)[index] = val != 0; break;
		case 1: ((byte[])array)[index] = (byte)val; break;
		case 2: ((short[])array)[index] = (short)val; break;
		case 3: ((int[])array)[index] = val; break;
		}
	}

	/**
	 * Decodes a handle: 0 is null; bit 31 set selects a string constant; otherwise bits 26 to 30
	 * hold a kind. Kinds 4 to 19 are single objects or primitive arrays in slot ref & 0xfff. Kinds
	 * 20 and up are object arrays; with bit 25 set the handle names one element, its index in bits
	 * 12 to 24.
	 */
	public Object getObject(int ref) {
		if (ref == 0) return null;
		if ((ref & 0x80000000) != 0) {
			return strings[ref & 0x7fffffff];
		}
		// Example: addObject tags an int[] with 0x4c000000, which decodes to kind 19, and an
		// Object[] with 0x50000000, kind 20. Kinds 1 to 3 fall to the final null.
		int type = (ref >> 26) & 31;
		if (type >= 4 && type <= 19)
			return heap[ref & 0xfff];
		else
		if (type >= 20) {
			Object[] objs = (Object[])heap[ref & 0xfff];
			if ((ref & 0x02000000) != 0)
				return objs[(ref >> 12) & 0x1fff];
			else
				return objs;
		} else
			return null;
	}

	/**
	 * Copies an object array into a String[] for UI calls, turning null elements into empty
	 * strings. A null handle gives null, and a non-String element throws ClassCastException.
	 */
	protected String[] getStringArray(int ref) {
		String[] obj = null;
		Object[] arr = (Object[])getObject(ref);
		if (arr != null) {
			obj = new String[arr.length];
			for (int i = 0; i < obj.length; ++i) {
				obj[i] = (String)arr[i];
				if (obj[i] == null) obj[i] = "";
			}
		}
		return obj;
	}

	/**
	 * Allocates in a permanent slot, so the array survives the temporary ring. The kind written to
	 * bits 26 to 30 is type + 16, matching addObject's tags: type 3 gives kind 19, the int[] kind,
	 * and arrayLoad's four-bit mask still sees 3.
	 */
	protected int newArray(byte type, int size) {
		int ref = allocSlot();
		switch (type) {
		case 0: heap[ref] = new boolean[size]; break;
		case 1: heap[ref] = new byte[size]; break;
		case 2: heap[ref] = new short[size]; break;
		case 3: heap[ref] = new int[size]; break;
		default: heap[ref] = new Object[size]; break;
		}
		ref |= (type + 16) << 26;
		return ref;
	}

	/**
	 * Frees the slot behind a handle unless it is a string constant (bit 31) or an element handle
	 * (bit 25). Temporaries reach freeSlot but are skipped there.
	 */
	protected void freeIfUnused(int ref) {
		if ((ref & 0x82000000) != 0) return;
		freeSlot(ref & 0xfff);
	}

	// Stores a temporary in the 64-slot ring and returns a typed handle to it.
	public int addObject(Object obj)
	{
		// Null maps to handle 0. The ring slot is reused after 64 more calls, so a script that
		// keeps the object longer must move it to a permanent slot with native 13.
		if(obj == null)
			return 0;
		heap[heapCursor] = obj;
		int ref = heapCursor;
		heapCursor = (heapCursor + 1) & 63;
		// Tags follow the getObject kinds: boolean[] 16, byte[] 17, short[] 18, int[] 19, Object[]
		// 20, anything else 4. Example: an int[] placed in ring slot 7 comes back as 0x4c000007.
		if(obj instanceof boolean[])
			return 0x40000000 | ref;
		if(obj instanceof byte[])
			return 0x44000000 | ref;
		if(obj instanceof short[])
			return 0x48000000 | ref;
		if(obj instanceof int[])
			return 0x4c000000 | ref;
		if(obj instanceof Object[])
			return 0x50000000 | ref;
		else
			return 0x10000000 | ref;
	}

	// Runs bytecode of the current function until it ends, returns to native code or is suspended.
	public void execute(boolean resume)
	{
		//循环执行
		int endOfFunction = funcTable[funcBase + 2];
		// The loop ends when pc reaches the running function's code end; calls and returns reload
		// endOfFunction for the function they switch to.
		while (pc < endOfFunction) {
			// Suspension is checked only between opcodes. With resume set the flag is ignored, so
			// an entry function invoked while another script is suspended runs to its end.
			if(!resume && suspended) {
				saveFrame();
				break;
			}
			byte opcode = code[pc];
			System.currentTimeMillis();
			switch (opcode) {
			// Binary operators combine the two top entries into the lower one, and the table delta
			// of -1 drops the right operand. Example: a stack ending 7, 3 with opcode 2 ends with
			// 4.
			case 1:
				stack[stackTop - 1] += stack[stackTop];
				break;
			case 2:
				stack[stackTop - 1] -= stack[stackTop];
				break;
			case 3:
				stack[stackTop - 1] *= stack[stackTop];
				break;
			// A zero divisor throws ArithmeticException, which ends the run and is printed by
			// invoke or restoreFrame.
			case 4:
				stack[stackTop - 1] /= stack[stackTop];
				break;
			case 5:
				stack[stackTop - 1] %= stack[stackTop];
				break;
			// Logical and and or yield 1 or 0; both operands were already evaluated before the
			// opcode runs.
			case 6:
				stack[stackTop - 1] = stack[stackTop - 1] != 0 && stack[stackTop] != 0 ? 1 : 0;
				break;
			case 7:
				stack[stackTop - 1] = stack[stackTop - 1] != 0 || stack[stackTop] != 0 ? 1 : 0;
				break;
			case 8:
				stack[stackTop - 1] = stack[stackTop - 1] & stack[stackTop];
				break;
			case 9:
				stack[stackTop - 1] = stack[stackTop - 1] | stack[stackTop];
				break;
			// Shift counts use only their low five bits, as Java int shifts do.
			case 10:
				stack[stackTop - 1] = stack[stackTop - 1] << stack[stackTop];
				break;
			case 11:
				stack[stackTop - 1] = stack[stackTop - 1] >> stack[stackTop];
				break;
			// Comparisons push 1 for true and 0 for false.
			case 17:
				stack[stackTop - 1] = stack[stackTop - 1] == stack[stackTop] ? 1 : 0;
				break;
			case 18:
				stack[stackTop - 1] = stack[stackTop - 1] > stack[stackTop] ? 1 : 0;
				break;
			case 19:
				stack[stackTop - 1] = stack[stackTop - 1] < stack[stackTop] ? 1 : 0;
				break;
			// Unconditional jump: the 16-bit operand is an unsigned offset from the function's
			// code start. continue skips the size and delta step.
			case 33:
				pc = funcTable[funcBase + 1] + (readShort2(code, pc + 1) & 0xffff);
				continue;
			// Jumps when the top is non-zero, popping it by hand. When not taken, the table delta
			// of -1 pops it and pc moves past the 3-byte instruction.
			case 34:
				if(stack[stackTop] != 0) {
					pc = funcTable[funcBase + 1] + (readShort2(code, pc + 1) & 0xffff);
					--stackTop;
					continue;
				}
				break;
			// Like opcode 34, but jumps when the top is zero.
			case 35:
				if(stack[stackTop] == 0) {
					pc = funcTable[funcBase + 1] + (readShort2(code, pc + 1) & 0xffff);
					--stackTop;
					continue;
				}
				break;
			// Call: byte 1 is the argument count, bytes 2-3 the function index. Example: stackTop
			// 9 with two arguments gives frameBase 8; three locals are zeroed at 10 to 12, the
			// caller's frameBase, funcIndex and return pc go to 13 to 15, and stackTop ends at 15.
			case 36: {
				int newArgOffset = stackTop - (code[pc + 1] & 0xff) + 1;
				int funcIdx = readShort2(code, pc + 2) & 0xffff;
				int newStackTop = stackTop + (funcTable[funcIdx * 3] & 0xffff);
				for(int i = stackTop + 1; i <= newStackTop; i++)
					stack[i] = 0;

				stackTop = newStackTop;
				stack[stackTop + 1] = frameBase;
				stack[stackTop + 2] = funcIndex;
				// The return pc already points past this 4-byte instruction, so the return opcodes
				// do not add a size again.
				stack[stackTop + 3] = pc + 4;
				stackTop += 3;
				frameBase = newArgOffset;
				funcIndex = funcIdx;
				funcBase = funcIdx * 3;
				pc = funcTable[funcBase + 1];
				endOfFunction = funcTable[funcBase + 2];
				continue;
				}
			// Return without a value. In functions 0 to 5 it ends the whole execute call, since
			// invoke starts them with no saved words beneath. Otherwise the three saved words are
			// read back and stackTop drops to just below the frame, discarding arguments and
			// locals.
			case 37: {
				if(funcIndex <= 5) return;
				pc = stack[stackTop];
				funcIndex = stack[stackTop - 1];
				int temp = frameBase;
				frameBase = stack[stackTop - 2];
				stackTop = temp - 1;
				funcBase = funcIndex * 3;
				endOfFunction = funcTable[funcBase + 2];
				continue;
				}
			// Return with a value: the result overwrites the first argument slot, so the caller
			// sees its arguments popped and one value pushed. Example: with frameBase 8, the
			// result ends at stack[8] and stackTop is 8.
			case 38: {
				if(funcIndex <= 5) return;
				int result = stack[stackTop];
				pc = stack[stackTop - 1];
				funcIndex = stack[stackTop - 2];
				int temp = frameBase;
				frameBase = stack[stackTop - 3];
				stackTop = temp;
				stack[stackTop] = result;
				funcBase = funcIndex * 3;
				endOfFunction = funcTable[funcBase + 2];
				continue;
				}
			// Native call: bytes 1-2 give the call number, byte 3 the argument count, byte 4
			// whether to push the result. Arguments are copied in push order, so args[0] is the
			// deepest one, and they are popped before callSystem runs.
			case 39: {
				short funcid = readShort2(code, pc + 1);
				int count = code[pc + 3] & 0xff;
				boolean keepResult = code[pc + 4] == 1;
				int[] args = new int[count];
				System.arraycopy(stack, stackTop - count + 1, args, 0, count);
				stackTop -= count;
				int result2;
				try {
					result2 = callSystem(funcid, args);
				} catch(Exception e) {
					result2 = 0;
					e.printStackTrace();
				}
				// When native 381 suspends the script and the result is kept, this pushed word is
				// the last one saved, which setResult later overwrites.
				if(keepResult) {
					stack[stackTop + 1] = result2;
					++stackTop;
				}
				break;
				}
			// Replaces the variable reference on top with the variable's current value.
			case 49:
				stack[stackTop] = readVar(stack[stackTop]);
				break;
			// Stores the value lying below the reference; the table delta of -2 then pops both.
			case 50:
				writeVar(stack[stackTop], stack[stackTop - 1]);
				break;
			// Push constants with 4-byte, signed 2-byte and signed 1-byte operands; each writes at
			// stackTop + 1 and the +1 delta makes it the top.
			case 51:
				stack[stackTop + 1] = readInt2(code, pc + 1);
				break;
			case 52:
				stack[stackTop + 1] = readShort2(code, pc + 1);
				break;
			case 53:
				stack[stackTop + 1] = code[pc + 1];
				break;
			// Array read: the handle lies below the index, and both are replaced by the element,
			// or by an element handle for object arrays.
			case 54:
				stack[stackTop - 1] = arrayLoad(stack[stackTop - 1], stack[stackTop]);
				break;
			// Array write: from bottom to top the value, the handle and the index; all three are
			// popped.
			case 55:
				arrayStore(stack[stackTop - 1], stack[stackTop], stack[stackTop - 2]);
				break;
			// Replaces the size on top with a handle to a new permanent array whose element type
			// is the operand byte.
			case 56:
				stack[stackTop] = newArray(code[pc + 1], stack[stackTop]);
				break;
			// Pops a handle and frees its permanent slot where freeIfUnused allows it.
			case 57:
				freeIfUnused(stack[stackTop]);
				break;
			// Pushes a handle to a new int[] in the temporary ring, sized by the signed 16-bit
			// operand.
			case 58:
				stack[stackTop + 1] = addObject(new int[readShort2(code, pc + 1)]);
				break;
			// Reads an element of the int[] behind the handle; the index is masked to its low 30
			// bits first.
			case 59: {
				int[] readFrom = (int[])getObject(stack[stackTop - 1]);
				stack[stackTop - 1] = readFrom[stack[stackTop] & 0x3fffffff];
				break;
				}
			// Writes the value lying below the handle into the int[]; all three entries are
			// popped.
			case 60:
				((int[])getObject(stack[stackTop - 1]))[stack[stackTop] & 0x3fffffff] = stack[stackTop - 2];
				break;
			default:
				break;
			}
			// Code bytes are signed, so the opcode is masked to 0..255 before indexing the tables.
			stackTop += opcodeStackDeltas[opcode & 0xff];
			pc += opcodeSizes[opcode & 0xff];
		}
	}

	/**
	 * Entry point from the host. invoke(3) resumes a suspended script once setResult has supplied
	 * a value and does nothing while it is still waiting. Any other index, or 3 with nothing
	 * suspended, starts that function afresh with zeroed locals and frameBase 0. synchronized
	 * keeps two invoke calls on this object from overlapping.
	 */
	public synchronized void invoke(int funcIndex)
	{
		try
		{
			if(pendingResult && funcIndex == 3)
			{
				pendingResult = false;
				restoreFrame();
			} else
			if(!suspended || funcIndex != 3)
			{
				this.funcIndex = funcIndex;
				funcBase = (this.funcIndex << 1) + this.funcIndex;
				// Locals occupy stack[0 .. count-1]; for example a count of 3 leaves stackTop at
				// 2.
				stackTop = -1 + (funcTable[funcBase] & 0xffff);
				frameBase = 0;
				for(int i = 0; i < (funcTable[funcBase] & 0xffff); i++)
					stack[i] = 0;

				pc = funcTable[funcBase + 1];
				// Passing the suspension flag as resume lets this entry function run to its end
				// while an earlier script stays suspended; that script's snapshot is left
				// untouched.
				execute(suspended);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Runs native call funcid with arguments in push order and returns its int result: booleans as
	 * 1 or 0, objects as temporary handles from addObject, 0 for null or for calls with nothing to
	 * return. Unknown numbers pass down the chain starting at callExtended. Every Throwable is
	 * rethrown through sneakyThrow, so checked exceptions reach execute, which turns them into 0.
	 */
	public int callSystem(short funcid, int[] args)
	{
		try {
			switch(funcid)
			{
			case 1:
				return AppState.checkFlag(args[0], args[1] != 0) ? 1 : 0;
			case 2:
				return AppState.hasFlags() ? 0 : 1;
			case 3:
				AppState.resetTimers();
				break;
			case 4:
				return UiHelper.randomRange(0, 10000);
			case 5:
				return AppState.elapsedTime();
			// Empty or null text parses as 0; other non-numeric text throws NumberFormatException,
			// which execute turns into a result of 0.
			case 6: {
				String s = (String)getObject(args[0]);
				if(s == null || s.equals(""))
					s = "0";
				return Integer.parseInt(s);
			}
			case 7:
				return addObject(String.valueOf(args[0]));
			case 8:
			case 9:
			case 10:
			case 14:
			case 81:
			case 150:
			case 154:
				break;
			case 11:
				vibrate();
				break;
			// 1 when the handle resolves to null, which covers handle 0 and temporaries whose ring
			// slot has been cleared.
			case 12:
				return getObject(args[0]) == null ? 1 : 0;
			case 13: {
				// moves a temporary into a permanent heap slot
				Object obj = getObject(args[0]);
				if(obj == null)
					return 0;
				// A temporary's ring slot is cleared so the object lives only in its new permanent
				// slot. The kind bits are kept and only the slot index changes. Example:
				// 0x4c000005 moved to slot 70 comes back as 0x4c000046.
				if(((args[0] & 0x80000000) == 0) && ((args[0] & 0xfff) < 64))
					heap[args[0] & 0xfff] = null;
				int newidx = allocSlot();
				heap[newidx] = obj;
				return args[0] & ~0xfff | newidx;
			}
			case 15:
				System.out.println(getObject(args[0]).toString());
				break;
			// Boxing and unboxing: 16 wraps an int as an Integer temporary and 17 reads one back;
			// Integer values in vectors are later treated as handles by elementOf.
			case 16:
				return addObject(new Integer(args[0]));
			case 17:
				return ((Integer)getObject(args[0])).intValue();
			// Array length, or 1 for any other object, null included.
			case 18:
				return lengthOf(getObject(args[0]));
			// Drops every temporary and asks for a collection; handles into the ring resolve to
			// null afterwards.
			case 19:
				for(int i = 63; i >= 0; i--) {
					heap[i] = null;
				}
				System.gc();
				break;
			// Starts an AppState worker thread on the stored server address, passing this Callback
			// to it.
			case 20:
				new Thread(new AppState(AppState.serverUrl, 0, this)).start();
				break;
			case 21:
				Person.setLookupTable((byte[])getObject(args[0]));
				break;
			// Stream natives: 22 opens a reader over a byte array and 23 a growing byte buffer; 24
			// to 28 and 34 read, 29 to 37 write or inspect. Reading past the end throws
			// EOFException, which execute turns into 0.
			case 22:
				return addObject(new DataInputStream(new ByteArrayInputStream((byte[])getObject(args[0]))));
			case 23:
				return addObject(new ByteArrayOutputStream());
			case 24:
				return ((DataInputStream)getObject(args[0])).readInt();
			case 25:
				return ((DataInputStream)getObject(args[0])).readShort();
			case 26:
				return ((DataInputStream)getObject(args[0])).readByte();
			case 27:
				return ((DataInputStream)getObject(args[0])).readBoolean() ? 1 : 0;
			case 28:
				return addObject(((DataInputStream)getObject(args[0])).readUTF());
			case 29:
				// Each write wraps the buffer in a new DataOutputStream; that stream writes
				// straight through to the buffer, so nothing is held back when it is dropped.
				new DataOutputStream((ByteArrayOutputStream)getObject(args[0])).writeInt(args[1]);
				break;
			case 30:
				new DataOutputStream((ByteArrayOutputStream)getObject(args[0])).writeShort((short)args[1]);
				break;
			case 31:
				new DataOutputStream((ByteArrayOutputStream)getObject(args[0])).writeUTF((String)getObject(args[1]));
				break;
			case 32:
				new DataOutputStream((ByteArrayOutputStream)getObject(args[0])).writeByte((byte)args[1]);
				break;
			case 33:
				new DataOutputStream((ByteArrayOutputStream)getObject(args[0])).writeBoolean(args[1] != 0);
				break;
			case 34:
				((DataInputStream)getObject(args[0])).readFully((byte[])getObject(args[1]));
				break;
			case 35:
				new DataOutputStream((ByteArrayOutputStream)getObject(args[0])).write((byte[])getObject(args[1]));
				break;
			case 36:
				return ((ByteArrayOutputStream)getObject(args[0])).size();
			case 37:
				return addObject(((ByteArrayOutputStream)getObject(args[0])).toByteArray());
			// Packet natives 38 to 68 cover field reads, typed reads and writes, array forms,
			// sending and queueing, all on a Packet handle in args[0].
			case 38:
				return ((Packet)getObject(args[0])).isFlagged() ? 1 : 0;
			case 39:
				return ((Packet)getObject(args[0])).subtype;
			case 40:
				return addObject(new Packet((byte)args[0], (byte)args[1]));
			case 41:
				return ((Packet)getObject(args[0])).value;
			case 42:
				((Packet)getObject(args[0])).reset();
				break;
			case 43:
				return ((Packet)getObject(args[0])).readInt();
			case 44:
				return ((Packet)getObject(args[0])).readShort();
			case 45:
				return ((Packet)getObject(args[0])).readByte();
			case 46:
				return ((Packet)getObject(args[0])).readBoolean() ? 1 : 0;
			case 47:
				return addObject(((Packet)getObject(args[0])).readString());
			case 48:
				((Packet)getObject(args[0])).writeInt(args[1]);
				break;
			case 49:
				((Packet)getObject(args[0])).writeShort((short)args[1]);
				break;
			case 50:
				((Packet)getObject(args[0])).writeString((String)getObject(args[1]));
				break;
			case 51:
				((Packet)getObject(args[0])).writeByte((byte)args[1]);
				break;
			case 52:
				((Packet)getObject(args[0])).writeBoolean(args[1] != 0);
				break;
			case 53:
				return addObject(((Packet)getObject(args[0])).readIntArray());
			case 54:
				return addObject(((Packet)getObject(args[0])).readShortArray());
			case 55:
				return addObject(((Packet)getObject(args[0])).readStringArray());
			case 56:
				return addObject(((Packet)getObject(args[0])).readBooleanArray());
			case 57:
				return addObject(((Packet)getObject(args[0])).readBytes());
			case 58:
				((Packet)getObject(args[0])).writeIntArray((int[])getObject(args[1]));
				break;
			case 59:
				((Packet)getObject(args[0])).writeShortArray((short[])getObject(args[1]));
				break;
			case 60:
				((Packet)getObject(args[0])).writeStringArray((Object[])getObject(args[1]));
				break;
			case 61:
				((Packet)getObject(args[0])).writeBooleanArray((boolean[])getObject(args[1]));
				break;
			case 62:
				((Packet)getObject(args[0])).writeBytes((byte[])getObject(args[1]));
				break;
			case 63:
				return AppState.sendPacket((Packet)getObject(args[0]));
			case 64:
				return addObject(GameScreen.instance.currentMessage);
			case 65:
				((Packet)getObject(args[0])).hasFlag = true;
				break;
			// Finishes the packet and appends it to the shared pending queue while holding that
			// queue's lock; the break leaves the switch, so the call returns 0.
			case 66: {
				Packet packet = (Packet)getObject(args[0]);
				packet.finish();
				synchronized(AppState.pendingPackets) {
					AppState.pendingPackets.addElement(packet);
					break;
				}
			}
			case 67:
				return ((Packet)getObject(args[0])).sequence;
			case 68:
				((Packet)getObject(args[0])).active = args[1] == 1;
				break;
			// Vector natives. A vector may hold Integer values that are themselves handles, which
			// elementOf resolves and natives 72 and 74 free on removal.
			case 69:
				return addObject(new Vector());
			case 70:
				return ((Vector)getObject(args[0])).size();
			case 71:
				((Vector)getObject(args[0])).addElement(getObject(args[1]));
				break;
			// Frees the slot behind an Integer element before removing it, under the same rules as
			// opcode 57.
			case 72: {
				Object elem = ((Vector)getObject(args[0])).elementAt(args[1]);
				if(elem instanceof Integer)
					freeIfUnused(((Integer)elem).intValue());
				((Vector)getObject(args[0])).removeElementAt(args[1]);
				break;
			}
			case 73:
				return addObject(elementOf((Vector)getObject(args[0]), args[1]));
			// Frees the slot behind every Integer element first, then empties the vector.
			case 74: {
				Vector vec = (Vector)getObject(args[0]);
				for(int i = 0; i < vec.size(); i++) {
					if(vec.elementAt(i) instanceof Integer)
						freeIfUnused(((Integer)vec.elementAt(i)).intValue());
				}
				((Vector)getObject(args[0])).removeAllElements();
				break;
			}
			case 75:
				return addObject(new Hashtable());
			case 76:
				((Hashtable)getObject(args[0])).put(getObject(args[1]), getObject(args[2]));
				break;
			case 77:
				return addObject(((Hashtable)getObject(args[0])).get(getObject(args[1])));
			// Record store natives: 78 reads the first record, 79 replaces the store with a single
			// record and reports success as 1 or 0, 80 deletes the store.
			case 78:
				return addObject(readRecord((String)getObject(args[0])));
			case 79:
				return writeRecord((String)getObject(args[0]), (byte[])getObject(args[1])) ? 1 : 0;
			case 80:
				deleteRecord((String)getObject(args[0]));
				break;
			case 82:
				Game.putInt((String)getObject(args[0]), args[1]);
				break;
			case 83:
				Game.putValue((String)getObject(args[0]), (String)getObject(args[1]));
				break;
			case 84:
				return Game.getInt((String)getObject(args[0]));
			case 85:
				return addObject(Game.getString((String)getObject(args[0])));
			case 86:
				return addObject(Game.getValue((String)getObject(args[0])));
			case 87:
				Game.putValue((String)getObject(args[0]), getObject(args[1]));
				break;
			// args[0] of 1 starts a session with the flag args[1] == 1; any other value sets the
			// debug flag instead. Both paths then clear refresh and the particle flags.
			case 88:
				if(args[0] == 1)
					AppState.startSession(args[1] == 1);
				else
					AppState.debug = true;
				Game.player.routeSet = false;
				ParticleSystem.clearFlags();
				break;
			case 89:
				AppState.disposeConnection();
				break;
			case 90:
				CrownMIDlet.instance.platformRequest((String)getObject(args[0]));
				break;
			case 91:
				new Thread(new AppState((String)getObject(args[0]), 1, this)).start();
				break;
			case 92:
				new Thread(new AppState((String)getObject(args[0]), 0, this)).start();
				break;
			// Takes the last response and clears it, so the same bytes come back only once; with
			// none waiting the null gives handle 0.
			case 93: {
				byte[] data = AppState.responseData;
				AppState.responseData = null;
				return addObject(data);
			}
			// Graphics natives 94 to 107 draw on a Graphics handle taken from native 102 or 104.
			case 94:
				((Graphics)getObject(args[0])).fillRect(args[1], args[2], args[3], args[4]);
				break;
			case 95:
				drawText((Graphics)getObject(args[0]), (String)getObject(args[1]), args[2], args[3], args[4]);
				break;
			case 96:
				((Graphics)getObject(args[0])).setColor(args[1]);
				break;
			case 97:
				drawBox((Graphics)getObject(args[0]), args[1], args[2], args[3], args[4]);
				break;
			// Only a real Graphics is clipped; any other handle is skipped without error.
			case 98: {
				Object gr = getObject(args[0]);
				if(gr instanceof Graphics)
					setClip((Graphics)gr, args[1], args[2], args[3], args[4]);
				break;
			}
			case 99:
				return GameScreen.screenWidth;
			case 100:
				return GameScreen.screenHeight;
			case 101:
				((Graphics)getObject(args[0])).fillArc(args[1], args[2], args[3], args[4], args[5], args[6]);
				break;
			// Off-screen drawing: 103 makes a mutable image of width args[0] and height args[1],
			// and 104 returns its Graphics.
			case 102:
				return addObject(AppState.screenGraphics);
			case 103:
				return addObject(Image.createImage(args[0], args[1]));
			case 104:
				return addObject(((Image)getObject(args[0])).getGraphics());
			case 105: {
				Object img = getObject(args[1]);
				((Graphics)getObject(args[0])).drawImage((Image)img, args[2], args[3], args[4]);
				break;
			}
			case 106:
				drawCircle((Graphics)getObject(args[0]), args[1], args[2], args[3]);
				break;
			case 107:
				UiHelper.fillAlphaRect((Graphics)getObject(args[0]), args[1], args[2], args[3], args[4], args[5], args[6] == 1);
				break;
			// Returns 0 when no actor matches the slot and group.
			case 108: {
				GameActor actor = UiHelper.getObject(args[0], args[1]);
				if(actor != null)
					return addObject(actor.sprite.avatar);
				break;
			}
			// arraycopy throws ArrayStoreException when any element is not a Sprite2.
			case 109: {
				Object[] frames = (Object[])getObject(args[0]);
				Sprite2[] frames2 = new Sprite2[frames.length];
				System.arraycopy(frames, 0, frames2, 0, frames.length);
				String label = (String)getObject(args[1]);
				return addObject(new Avatar(frames2, GameScreen.loadResource(label, true, false), true));
			}
			case 110:
				((Avatar)getObject(args[0])).paintFrame((Graphics)getObject(args[1]), args[2], args[3], args[4]);
				break;
			case 111:
				((Avatar)getObject(args[0])).paintAt((Graphics)getObject(args[1]), args[2], args[3], args[4], args[5]);
				break;
			case 112:
				return ((Avatar)getObject(args[0])).getFrameWidthSafe(args[1]);
			case 113:
				((Avatar)getObject(args[0])).paint((Graphics)getObject(args[1]), args[2], args[3]);
				break;
			// Returns 0 when the resource cannot be loaded; otherwise the mirror state is reset
			// before the avatar is handed out.
			case 114: {
				Avatar avatar = ResourceCache.loadResource((String)getObject(args[0]), false, false);
				if(avatar == null)
					return 0;
				avatar.resetMirror();
				return addObject(avatar);
			}
			case 115:
				ResourceCache.release((String)getObject(args[0]));
				break;
			// Checks that the resource loads before building the sprite; on failure the break
			// leads to a result of 0.
			case 116: {
				String str = (String)getObject(args[0]);
				boolean isNew = args[1] != 0;
				if(GameScreen.loadResource(str, isNew, false) == null)
					break;
				Sprite2 sprite = new Sprite2(str, isNew);
				if(sprite.frameSet != null)
					sprite.frameSet.prepareCache();
				return addObject(sprite);
			}
			case 117:
				return addObject(new Sprite2((String)getObject(args[0]), args[1], args[2]));
			case 118:
				return addObject(new Sprite2((String)getObject(args[0]), args[1], args[2], 0));
			case 119:
				return addObject(new Sprite2((byte[])getObject(args[0])));
			case 120:
				((Sprite2)getObject(args[0])).drawFrameTransformed((Graphics)getObject(args[1]), args[2], args[3], args[4], args[5]);
				break;
			case 121:
				return ((Sprite2)getObject(args[0])).getFrameWidth(args[1]);
			case 122:
				return ((Sprite2)getObject(args[0])).getFrameHeight(args[1]);
			case 123: {
				Sprite2 sprite = (Sprite2)getObject(args[0]);
				if(sprite.frameSet != null)
					sprite.frameSet.clearCache();
				break;
			}
			case 124: {
				Sprite2 sprite = (Sprite2)getObject(args[0]);
				if(sprite.frameSet != null)
					sprite.frameSet.setLightenMode(args[1]);
				break;
			}
			case 125: {
				Sprite2 sprite = (Sprite2)getObject(args[0]);
				if(sprite.frameSet != null)
					sprite.frameSet.setDarkenMode(args[1]);
				break;
			}
			case 126: {
				Sprite2 sprite = (Sprite2)getObject(args[0]);
				if(sprite.frameSet != null)
					sprite.frameSet.setOrMode(args[1]);
				break;
			}
			case 127:
				((Sprite2)getObject(args[0])).drawFrameAnchored((Graphics)getObject(args[1]), args[2], args[3], args[4], args[5], args[6]);
				break;
			case 128:
				GameScreen.showLabel = true;
				break;
			case 129:
				GameScreen.showLabel = false;
				break;
			// Reads and clears the guest flag: the first call after it is set returns 1, later
			// calls return 0.
			case 130: {
				boolean guest = AppState.guestMode;
				if(guest)
					AppState.guestMode = false;
				return guest ? 1 : 0;
			}
			case 131:
				return UiHelper.colorForFlags(args[0]);
			case 132:
				return AppState.fontHeight;
			case 133:
				return AppState.lineSpacing;
			case 134:
				return AppState.font.stringWidth((String)getObject(args[0]));
			case 135:
				return addObject(new String((String)getObject(args[0])));
			case 136:
				return addObject(new StringBuffer().append((String)getObject(args[0])).append((String)getObject(args[1])).toString());
			case 137:
				return ((String)getObject(args[0])).length();
			// args[2] is a length, not an end index: ("hello", 1, 3) gives "ell".
			case 138:
				return addObject(((String)getObject(args[0])).substring(args[1], args[1] + args[2]));
			case 139:
				return ((String)getObject(args[0])).indexOf((String)getObject(args[1]), args[2]);
			case 140:
				return addObject(new StringBuffer().append((String)getObject(args[0])).append(args[1]).toString());
			case 141:
				return ((String)getObject(args[0])).equals((String)getObject(args[1])) ? 1 : 0;
			case 142:
				return ((String)getObject(args[0])).charAt(args[1]);
			case 143:
				return addObject(((String)getObject(args[0])).trim());
			case 144:
				return addObject(new String((byte[])getObject(args[0]), (String)getObject(args[1])));
			// Replaces every occurrence of the first char of args[1] with the first char of
			// args[2].
			case 145:
				return addObject(((String)getObject(args[0])).replace(((String)getObject(args[1])).charAt(0), ((String)getObject(args[2])).charAt(0)));
			case 146:
				return addObject(AppState.wrapText((String)getObject(args[0]), args[1], AppState.font));
			case 147:
				return addObject(UiHelper.splitString((String)getObject(args[0]), ((String)getObject(args[1])).charAt(0)));
			case 148:
				return addObject(UiHelper.splitLines((String)getObject(args[0])));
			case 149:
				return addObject(UiHelper.splitString((String)getObject(args[0]), ((String)getObject(args[1])).charAt(0)));
			case 151:
				UiHelper.drawIcon((Graphics)getObject(args[0]), args[1], args[2], args[3]);
				// fall through
			case 152:
				// Reached by 151 after its icon as well as by 152; args[5] of 1 passes style 4,
				// anything else 8.
				UiHelper.drawPanelTitle((Graphics)getObject(args[0]), (String)getObject(args[1]), args[3], args[5] == 1 ? 4 : 8);
				break;
			case 153: {
				ItemInfo tmpItem = (ItemInfo)getObject(args[0]);
				if(tmpItem != null)
					return tmpItem.sortOrder;
				return 0;
			}
			case 155: {
				Avatar avatar = ResourceCache.loadResource((String)getObject(args[0]), false, false);
				if(avatar == null)
					return 0;
				avatar.resetMirror();
				return addObject(Sprite.create(avatar, args[1], args[2], args[3], args[4] == 1));
			}
			case 156: {
				Sprite sprite = (Sprite)getObject(args[0]);
				if(sprite != null)
					sprite.update();
				break;
			}
			// Resets the clip to the whole screen so an earlier setClip does not cut the sprite.
			case 157: {
				Sprite sprite = (Sprite)getObject(args[0]);
				Graphics g = (Graphics)getObject(args[1]);
				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				if(sprite != null)
					sprite.draw(g);
				break;
			}
			case 158: {
				Sprite sprite = (Sprite)getObject(args[0]);
				if(sprite != null)
					sprite.setPosition(args[1], args[2]);
				break;
			}
			case 159: {
				Sprite sprite = (Sprite)getObject(args[0]);
				if(sprite != null)
					sprite.setAnimation(args[1]);
				break;
			}
			default:
				return callExtended(funcid, args);
			}
			return 0;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Handles native numbers from 256: battle UI state, the player role, quests, actors, action
	 * chains and the host view. Unknown numbers go on to callEntity. Exceptions thrown here
	 * propagate to callSystem, which rethrows them.
	 */
	public int callExtended(short funcid, int[] args)
			throws IOException
	{
		switch(funcid)
		{
		case 256:
			BattleUi.readPackage((byte[])getObject(args[0]), true);
			return 0;
		// 257 and 258 reset or clear the battle UI state, then drop both its pending and refresh
		// flags.
		case 257:
			BattleUi.resetState();
			BattleUi.pending = false;
			BattleUi.refresh = false;
			return 0;
		case 258:
			BattleUi.clearState();
			BattleUi.pending = false;
			BattleUi.refresh = false;
			return 0;
		case 259:
			return Game.player.mapId;
		case 260:
			return Game.player.hp;
		case 261:
			return Game.player.mp;
		case 262:
			return BattleUi.curX;
		case 263:
			return BattleUi.curY;
		// -1 asks about the player: the role's map key while the player state is active, else -1.
		// Any other key looks up a person and returns its level, or -1 when none is found.
		case 264: {
			int searchKey = args[0];
			if (searchKey == -1) {
				if (Game.slotList.hasCurrent()) {
					return Game.player.level;
				}
				return -1;
			}
			Person person = BattleUi.findPerson(searchKey);
			if (person != null) {
				return person.level;
			}
			return -1;
		}
		// Returns 1 or 2, or 0 when unknown. For -1 it is 1 when the player's state is the active
		// actor; for others it is 1 when gender is 1.
		case 265: {
			int searchKey = args[0];
			if (searchKey == -1) {
				if (Game.slotList.hasCurrent()) {
					return Game.player == Game.slotList.current ? 1 : 2;
				}
				return 0;
			}
			Person person = BattleUi.findPerson(searchKey);
			if (person != null) {
				return person.gender == 1 ? 1 : 2;
			}
			return 0;
		}
		case 266: {
			int moveSearchKey = args[0];
			// -1 stands for the player's own map slot, keeping only its low four bits; for example
			// slot 0x23 selects 3.
			if(moveSearchKey == -1) moveSearchKey = Game.player.mapId & 0xf;
			BattleUi.select(moveSearchKey);
			return 0;
		}
		case 267:
			BattleUi.curX = (short) args[0];
			return 0;
		case 268:
			BattleUi.curY = (short) args[0];
			return 0;
		case 269:
			return Game.player.gold;
		case 270:
			return Game.player.id;
		case 271:
			return addObject(Game.player.name);
		case 272:
			Game.player.setState((byte) args[0]);
			return 0;
		// args[0] of 0 gives moveCount, 3 gives the number of all actors, anything else moveRange.
		case 273:
			if(args[0] == 0)
				return Game.player.itemCursor;
			if(args[0] == 3)
				return GameActor.allActors.size();
			return Game.player.moveRange;
		// -1 when there is no focus target.
		case 274:
			if(Game.player.focusTarget == null)
				return -1;
			return Game.player.focusTarget.id;
		case 275:
			if(Game.player.focusTarget != null)
				return addObject(((GameActor)Game.player.focusTarget).name);
			return 0;
		case 276:
			return addObject(Game.player.nickname);
		// A null name is stored as an empty string; the text is copied into a new String first.
		case 277: {
			String nickname = (String)getObject(args[0]);
			if(nickname == null)
				nickname = "";
			Game.player.nickname = new String(nickname);
			return 0;
		}
		case 278: {
			GameActor actor = UiHelper.getObject(args[0], args[1]);
			if(actor != null)
			{
				String label = (String) getObject(args[2]);
				actor.label = new String(label);
			}
			return 0;
		}
		case 279:
			return Game.player.faction;
		case 280:
			return Game.player.race;
		case 281: {
			Person tmpPerson = BattleUi.findPerson(args[0]);
			if (tmpPerson != null) {
				return tmpPerson.flag;
			}
			return 1;
		}
		case 282:
			return Game.player.npcs.size();
		// These numbers have no effect and return 0.
		case 283:
		case 284:
		case 285:
		case 287:
		case 288:
		case 291:
		case 292:
		case 296:
		case 329:
		case 330:
		case 331:
		case 348:
		case 351:
		case 352:
		case 353:
		case 354:
		case 355:
		case 356:
		case 357:
		case 360:
		case 361:
		case 363:
		case 366:
		case 367:
		case 368:
		case 369:
		case 370:
		case 371:
		case 372:
		case 373:
		case 376:
		case 377:
		case 378:
		case 380:
		case 387:
		case 389:
		case 390:
		case 391:
		case 396:
		case 397:
		case 402:
		case 410:
		case 413:
			return 0;
		case 286: {
			int mapNpcId = args[0];
			return Game.player.findNpc(args[0]).getAttribute((byte) args[1]);
		}
		case 289:
			return 0;
		case 290:
			return 0;
		// Read from the NPC layer found by id; 0 when the NPC is missing.
		case 293: {
			MapLayer npcActor = Game.player.findNpc(args[0]);
			if (npcActor != null) {
				return npcActor.passiveSkills.size();
			}
			return 0;
		}
		case 294: {
			MapLayer npcActor = Game.player.findNpc(args[0]);
			if (npcActor != null) {
				return npcActor.stepSize;
			}
			return 0;
		}
		case 295:
			return BattleManager.sceneType;
		case 297: {
			Combatant combatant = BattleManager.findUnit(args[0]);
			if (combatant != null) {
				return combatant.flags2;
			}
			return 0;
		}
		case 298:
			Game.loaded = args[0] == 1;
			return 0;
		case 299:
			return addObject(Game.player.questIds());
		case 300: {
			ScoreEntry questNode = Game.player.findQuest(args[0]);
			if (questNode != null) {
				return addObject(questNode.name);
			}
			return 0;
		}
		case 301: {
			ScoreEntry questNode = Game.player.findQuest(args[0]);
			if (questNode != null) {
				return questNode.rank;
			}
			return 0;
		}
		// Quest state code: -1 when the quest is missing, 2 when bit 4 is set, 1 when bit 1 is set
		// without bit 4, and 0 when neither is set.
		case 302: {
			ScoreEntry questNode = Game.player.findQuest(args[0]);
			if (questNode == null) {
				return -1;
			}
			if (questNode.score == 0) {
				return 0;
			}
			if ((questNode.score & 4) != 0) {
				return 2;
			}
			if ((questNode.score & 1) != 0) {
				return 1;
			}
			return 0;
		}
		case 303:
			return addObject(Reply.from((Packet)getObject(args[0])));
		case 304: {
			int actorSlot = args[0];
			int group = args[1];
			Graphics g = (Graphics)getObject(args[2]);
			int posX = args[3];
			int posY = args[4];
			GameActor actorTemp = UiHelper.getObject(actorSlot, group);
			if (actorTemp != null) {
				actorTemp.drawSprite(g, posX, posY);
			}
			return 0;
		}
		case 305:
			BattleManager.setActive(BattleManager.findUnit(args[0]));
			return 0;
		case 306:
			if(BattleManager.activeUnit != null)
				return BattleManager.activeUnit.id;
			return -1;
		case 307:
			BattleManager.resetBattle();
			return 0;
		case 308:
			BattleManager.readUnitUpdate((Packet)getObject(args[0]));
			return 0;
		case 309:
			// Passes 22 arrays straight through in fixed argument order; args[2] becomes a
			// String[] whose null elements are empty strings.
			BattleManager.setTeamA(args[0], (int[])getObject(args[1]), getStringArray(args[2]),
					(int[])getObject(args[3]), (int[])getObject(args[4]), (int[])getObject(args[5]),
					(int[])getObject(args[6]), (byte[])getObject(args[7]), (int[])getObject(args[8]),
					(byte[])getObject(args[9]), (byte[])getObject(args[10]), (byte[])getObject(args[11]),
					(byte[])getObject(args[12]), (byte[])getObject(args[13]), (byte[])getObject(args[14]),
					(byte[])getObject(args[15]), (byte[])getObject(args[16]), (byte[])getObject(args[17]),
					(byte[])getObject(args[18]), (byte[])getObject(args[19]), (byte[])getObject(args[20]),
					(byte[])getObject(args[21]), (byte[])getObject(args[22]));
			return 0;
		// Same argument layout as 309, handed to setTeamB instead of setTeamA.
		case 310:
			BattleManager.setTeamB(args[0], (int[])getObject(args[1]), getStringArray(args[2]),
					(int[])getObject(args[3]), (int[])getObject(args[4]), (int[])getObject(args[5]),
					(int[])getObject(args[6]), (byte[])getObject(args[7]), (int[])getObject(args[8]),
					(byte[])getObject(args[9]), (byte[])getObject(args[10]), (byte[])getObject(args[11]),
					(byte[])getObject(args[12]), (byte[])getObject(args[13]), (byte[])getObject(args[14]),
					(byte[])getObject(args[15]), (byte[])getObject(args[16]), (byte[])getObject(args[17]),
					(byte[])getObject(args[18]), (byte[])getObject(args[19]), (byte[])getObject(args[20]),
					(byte[])getObject(args[21]), (byte[])getObject(args[22]));
			return 0;
		case 311:
			return addObject(Action.parse((byte[]) getObject(args[0])));
		// With args[0] of 0 the chain is laid out first: each action moves right by the width
		// added so far, and a type-1 action measures its target's frame and keeps that width in
		// scale. Example: frame width 12 with extra 0 gives stride 10; against an old scale of 8,
		// later actions move 2 to the right.
		case 312: {
			Vector actionVector = (Vector)getObject(args[1]);
			if(args[0] == 0)
			{
				// shift later actions by the extra width of wide frames
				int totalOffset = 0;
				for(int idx = 0; idx < actionVector.size(); idx++)
				{
					Action chainAction = (Action)elementOf(actionVector, idx);
					if(chainAction != null)
					{
						chainAction.posX += totalOffset;
						if(chainAction.type == 1)
						{
							Combatant combatant = chainAction.target;
							// With no fixed frame the facing picks one: facing + 6 when the
							// animation has more than seven frames and mode is not 1, otherwise
							// facing + 4.
							int frameIndex;
							if(chainAction.frameOffset == -1)
							{
								if(chainAction.mode != 1 && combatant.sprite.getAvatar().getFrameCount() > 7)
									frameIndex = combatant.getFacing() + 6;
								else
									frameIndex = combatant.getFacing() + 4;
							}
							else
								frameIndex = chainAction.frameOffset;
							int frameWidth = combatant.sprite.avatar.getFrameWidth(frameIndex);
							int prevScale = chainAction.scale;
							chainAction.scale = frameWidth;
							int stride;
							// Without an extra gap the stride is the width less 1 up to 7, less 2
							// up to 17 and less 3 beyond; with one, the gap is added to the width.
							if(chainAction.extra == 0)
							{
								if(frameWidth <= 7)
									stride = frameWidth - 1;
								else
								if(frameWidth <= 10)
									stride = frameWidth - 2;
								else
								if(frameWidth <= 17)
									stride = frameWidth - 2;
								else
									stride = frameWidth - 3;
							} else
							{
								stride = frameWidth + chainAction.extra;
							}
							// Only growth shifts later actions; a narrower frame never pulls them
							// back.
							if(stride > prevScale)
								totalOffset += stride - prevScale;
						}
					}
				}
			}
			// The start pass runs for every args[0]; only the layout pass above needs it to be 0.
			for(int idx = 0; idx < actionVector.size(); idx++)
			{
				Action chainAction = (Action)elementOf(actionVector, idx);
				if(chainAction.posX == args[0] && !chainAction.running)
					chainAction.start();
			}
			return 0;
		}
		case 313:
			((Action)getObject(args[0])).update(args[1]);
			return 0;
		case 314:
			((Action)getObject(args[0])).draw((Graphics)getObject(args[1]));
			return 0;
		case 315: {
			Action keysAction = (Action)getObject(args[0]);
			if(keysAction != null)
				return keysAction.finished ? 1 : 0;
			return 0;
		}
		case 316: {
			Action runningAction = (Action)getObject(args[0]);
			if(runningAction != null)
				return runningAction.running ? 1 : 0;
			return 0;
		}
		case 317:
			return BattleManager.battleId;
		case 318:
			return BattleManager.battleSpeed;
		// Reading turn order B also advances pendingCount, which native 1152 compares with
		// orderVersion.
		case 319:
			BattleManager.pendingCount++;
			return addObject(BattleManager.orderB);
		case 320:
			return addObject(BattleManager.orderA);
		case 321:
			return BattleManager.isOwnCreature(args[0]) ? 1 : 0;
		case 322:
			BattleManager.initBattle(args[0], (short) args[1]);
			return 0;
		case 323:
			return addObject(Game.playerInfo.playerName);
		case 324:
			return Game.player.lastMapId;
		case 325:
			return BattleUi.mode;
		// cmdType -1 resets the mode, 1 sets a layer from args[1], and anything else sets the cell
		// of args[0] to args[1].
		case 326: {
			int mapNpcId326 = args[0];
			int appearanceType = args[1];
			int cmdType = args[2];
			if (cmdType == -1) {
				BattleUi.mode = 0;
				return 0;
			}
			if (cmdType == 1) {
				BattleUi.setLayer(appearanceType);
				return 0;
			}
			BattleUi.setCell(mapNpcId326, appearanceType);
			return 0;
		}
		case 327: {
			GameActor actor = UiHelper.getObject(args[0], args[1]);
			if (actor != null) actor.saveStartPosition();
			return 0;
		}
		case 328: {
			Combatant targetCombatant = BattleManager.findUnit(args[0]);
			if (targetCombatant != null) {
				targetCombatant.setFlags(args[1]);
			}
			return 0;
		}
		case 332:
			return addObject(loadResource((String) getObject(args[0]), args[1]));
		case 333:
			UiHelper.loadUiResources();
			return 0;
		// args[4] of 1 passes the offsets straight to moveBy; otherwise the actor heads for its
		// current position plus the offsets.
		case 334: {
			int targetX = args[2], targetY = args[3];
			boolean isAbsolute = args[4] == 1;
			GameActor actor = UiHelper.getObject(args[0], args[1]);
			if (actor != null) {
				if (isAbsolute) {
					actor.moveBy(targetX, targetY);
					return 0;
				}
				actor.moveToward(actor.posX + targetX, actor.posY + targetY);
			}
			return 0;
		}
		case 335: {
			short targetX = (short)args[2], targetY = (short)args[3];
			GameActor actor = UiHelper.getObject(args[0], args[1]);
			if (actor != null) {
				actor.placeAt(targetX, targetY);
			}
			return 0;
		}
		// Actors flagged inWorldSpace report raw coordinates; the others have the camera offset
		// subtracted.
		case 336: {
			GameActor actor = UiHelper.getObject(args[0], args[1]);
			if (actor != null) {
				if (actor.inWorldSpace) {
					return actor.posX;
				}
				return actor.posX - BattleUi.cameraX;
			}
			return 0;
		}
		case 337: {
			GameActor actor = UiHelper.getObject(args[0], args[1]);
			if (actor != null) {
				if (actor.inWorldSpace) {
					return actor.posY;
				}
				return actor.posY - BattleUi.getCameraY();
			}
			return 0;
		}
		// Plays an effect and flags the battle UI for redraw.
		case 338:
			BattleUi.playEffect(args[0]);
			BattleUi.refresh = true;
			return 0;
		// Shows a bubble on the actor chosen by args[2] and args[3]; the direction is narrowed to
		// a byte.
		case 339: {
			String message = (String) getObject(args[0]);
			int direction339 = args[1];
			GameActor actor = UiHelper.getObject(args[2], args[3]);
			if (actor != null) {
				actor.showBubble(message, (byte) direction339, true);
			}
			return 0;
		}
		case 340: {
			String messageToClear = (String) getObject(args[0]);
			GameActor actor = UiHelper.getObject(args[1], args[2]);
			if (actor != null) {
				actor.removeBubble(messageToClear);
			}
			return 0;
		}
		// The sequence is set only when it differs, so calling this every frame does not restart
		// the animation.
		case 341: {
			GameActor actor = UiHelper.getObject(args[0], args[1]);
			if (actor != null && actor.sprite.getAnimation() != args[2]) {
				actor.sprite.setAnimation(args[2]);
				actor.sprite.setFrame(args[3]);
			}
			return 0;
		}
		// -1 asks for the player's own pet list; otherwise the list from the NPC with that id, or
		// 0 when it is missing.
		case 342: {
			if (args[0] == -1) {
				return addObject(Game.player.listPetIds(args[1]));
			}
			MapLayer mapNPC342 = Game.player.findNpc(args[0]);
			if (mapNPC342 != null) {
				return addObject(mapNPC342.idsOfType(args[1]));
			}
			return 0;
		}
		// Pet field readers 343 to 347: args[0] of -1 searches the player's pets, otherwise that
		// NPC's entries, and each returns one field of the tile found. When nothing is found,
		// control runs through the later readers, which repeat the lookup, until 347 returns 0.
		case 343: {
			Tile targetPet343;
			if (args[0] == -1) {
				targetPet343 = Game.player.findPet(args[1]);
			} else {
				MapLayer mapNPC343 = Game.player.findNpc(args[0]);
				if (mapNPC343 != null) {
					targetPet343 = mapNPC343.findEntry(args[1]);
				} else {
					targetPet343 = null;
				}
			}
			if (targetPet343 != null) {
				return addObject(targetPet343.name);
			}
		}
			// fall through
		case 344: {
			Tile targetPet344;
			if (args[0] == -1) {
				targetPet344 = Game.player.findPet(args[1]);
			} else {
				MapLayer mapNPC344 = Game.player.findNpc(args[0]);
				if (mapNPC344 != null) {
					targetPet344 = mapNPC344.findEntry(args[1]);
				} else {
					targetPet344 = null;
				}
			}
			if (targetPet344 != null) {
				return targetPet344.level;
			}
		}
			// fall through
		case 345: {
			Tile targetPet345;
			if (args[0] == -1) {
				targetPet345 = Game.player.findPet(args[1]);
			} else {
				MapLayer mapNPC345 = Game.player.findNpc(args[0]);
				if (mapNPC345 != null) {
					targetPet345 = mapNPC345.findEntry(args[1]);
				} else {
					targetPet345 = null;
				}
			}
			if (targetPet345 != null) {
				return targetPet345.skillLevel;
			}
		}
			// fall through
		case 346: {
			Tile targetPet346;
			if (args[0] == -1) {
				targetPet346 = Game.player.findPet(args[1]);
			} else {
				MapLayer mapNPC346 = Game.player.findNpc(args[0]);
				if (mapNPC346 != null) {
					targetPet346 = mapNPC346.findEntry(args[1]);
				} else {
					targetPet346 = null;
				}
			}
			if (targetPet346 != null) {
				return targetPet346.maxLevel;
			}
		}
			// fall through
		case 347: {
			Tile targetPet347;
			if (args[0] == -1) {
				targetPet347 = Game.player.findPet(args[1]);
			} else {
				MapLayer mapNPC347 = Game.player.findNpc(args[0]);
				if (mapNPC347 != null) {
					targetPet347 = mapNPC347.findEntry(args[1]);
				} else {
					targetPet347 = null;
				}
			}
			if (targetPet347 != null) {
				return targetPet347.type;
			}
			return 0;
		}
		case 349:
			UiHelper.drawNumberDefault((Graphics) getObject(args[0]), args[1], args[2], args[3], args[4], args[5]);
			return 0;
		// Host view natives 350 to 395 show, hide and configure menus and flags on the
		// ViewManager.
		case 350:
			host.configure(args[0] == 1, args[1] == 1, args[2], args[3] == 1);
			return 0;
		case 358:
			host.hide();
			return 0;
		case 359:
			return addObject(((MountPanel)getObject(args[0])).getSelectedRider());
		// args[1] non-zero hides the host view first. The script named "loading" also turns on
		// GameScreen.debugMode.
		case 362: {
			if (args[1] != 0 && host != null) host.hide();
			String scriptName = (String) getObject(args[0]);
			if (scriptName.equals("loading")) {
				UiManager.loadScript(scriptName);
				GameScreen.debugMode = true;
				return 0;
			}
			UiManager.loadScript(scriptName);
			return 0;
		}
		case 374:
			host.setVisible(args[0] == 1);
			return 0;
		case 375:
			host.setStarted(args[0] == 1);
			return 0;
		case 379:
			UiManager.hideAll();
			return 0;
		// 381 and 382 form the suspension pair: 381 stops the script at the next opcode with its
		// frame saved, and 382 supplies the value that invoke(3) resumes with.
		case 381:
			suspend();
			return 0;
		case 382:
			setResult(args[0]);
			return 0;
		case 383:
			if (host != null)
				host.showMenuMode((String) getObject(args[0]), args[1], (String) getObject(args[2]), args[3], args[4] == 1, args[5] == 1);
			return 0;
		case 384:
			if (host != null)
				host.showMenu((String) getObject(args[0]), args[1], (String) getObject(args[2]), (byte) args[3], getStringArray(args[4]), args[5] == 1);
			return 0;
		case 385:
			if (host != null) {
				return host.tickCount;
			}
			return 0;
		case 386:
			if(host != null)
				host.reset();
			return 0;
		case 388:
			return addObject(UiHelper.uiMainSprite);
		case 392:
			host.setEnabled(args[0] == 1);
			return 0;
		case 393:
			UiHelper.drawText((String)getObject(args[1]), (Graphics)getObject(args[0]), args[2], args[3], args[5], args[6]);
			return 0;
		case 394:
			UiHelper.drawShadowString((Graphics) getObject(args[0]), (String) getObject(args[1]), args[2], args[3], args[4], args[5]);
			return 0;
		case 395:
			host.setLoaded(args[0] == 1);
			return 0;
		// Creates a full-screen panel and makes it the host's ticker immediately.
		case 398: {
			Event panel = new Panel();
			host.ticker = panel;
			panel.setBounds(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			return addObject(panel);
		}
		// Widget builders 399 to 401 add a child to the panel in args[0], with its text in args[1]
		// and bounds from later arguments; 401 returns 0 instead of the label's handle.
		case 399: {
			Event targetPanel = (Panel)getObject(args[0]);
			EditableItem item = new EditableItem((String)getObject(args[2]), (String)getObject(args[3]), args[4], args[5], args[10]);
			((Component) item).text = (String)getObject(args[1]);
			item.setBounds(args[6], args[7], args[8], args[9]);
			item.layout();
			targetPanel.addChild(item);
			return addObject(item);
		}
		case 400: {
			Event targetPanel = (Panel)getObject(args[0]);
			ToggleButton button = new ToggleButton((String)getObject(args[2]), args[3]);
			((Component) button).text = (String)getObject(args[1]);
			button.setBounds(args[4], args[5], args[6], args[7]);
			targetPanel.addChild(button);
			return addObject(button);
		}
		case 401: {
			Event targetPanel = (Panel)getObject(args[0]);
			TextOrImageLabel label = new TextOrImageLabel(args[2], (String)getObject(args[3]), args[4], args[5]);
			label.text = (String)getObject(args[1]);
			label.setBounds(args[6], args[7], args[8], args[9]);
			targetPanel.addChild(label);
			return 0;
		}
		// Attaches a panel as the host's ticker and points it at the host; a null handle changes
		// nothing. Native 404 detaches it.
		case 403: {
			Event targetPanelAddToTicker = (Panel)getObject(args[0]);
			if (targetPanelAddToTicker != null) {
				host.ticker = targetPanelAddToTicker;
				targetPanelAddToTicker.setHost(host);
			}
			return 0;
		}
		case 404:
			host.ticker = null;
			return 0;
		case 405: {
			Event targetPanelToPaint = (Panel)getObject(args[0]);
			if (targetPanelToPaint != null) {
				targetPanelToPaint.paint((Graphics)getObject(args[1]));
			}
			return 0;
		}
		case 406: {
			Event targetPanelToGetHeight = (Panel)getObject(args[0]);
			if (targetPanelToGetHeight != null) {
				return targetPanelToGetHeight.getHeight();
			}
			return 0;
		}
		case 407: {
			Event targetPanelToCheckFocus = (Panel)getObject(args[0]);
			Component componentToCheckFocus = (Component)getObject(args[1]);
			if (targetPanelToCheckFocus != null) {
				if (componentToCheckFocus == targetPanelToCheckFocus.getFocused()) {
					return 1;
				}
				return 0;
			}
			return 0;
		}
		case 408: {
			EditableItem targetEditableItem = (EditableItem)getObject(args[0]);
			if (targetEditableItem != null) {
				return addObject(targetEditableItem.getText());
			}
			return 0;
		}
		case 409: {
			EditableItem targetEditableItem409 = (EditableItem)getObject(args[0]);
			if (targetEditableItem409 != null) {
				targetEditableItem409.setText(new String((String) getObject(args[1])));
			}
			return 0;
		}
		// 1 or 0 from the button; a null handle gives 0.
		case 411: {
			ToggleButton targetToggleButton411 = (ToggleButton)getObject(args[0]);
			if (targetToggleButton411 == null) {
				return 0;
			}
			return targetToggleButton411.isChecked() ? 1 : 0;
		}
		case 412: {
			ToggleButton targetToggleButton412 = (ToggleButton)getObject(args[0]);
			if (targetToggleButton412 == null) {
				return 0;
			}
			return targetToggleButton412.consumePressed() ? 1 : 0;
		}
		case 414: {
			ItemInfo foundItem = Game.player.findItem(args[0], (byte) args[1]);
			if (foundItem != null) {
				return addObject(foundItem);
			}
			return 0;
		}
		case 415:
			return addObject(listItemIds(args[0]));
		default:
			return callEntity(funcid, args);
		}
	}

	/**
	 * Handles native numbers from 512: item info fields, menus and lists, chat panels, role
	 * creation, map points and quest lines. Unknown numbers go on to callTrade. Most item readers
	 * return 0 for a null handle.
	 */
	public int callEntity(short funcid, int[] args)
	{
		switch(funcid)
		{
		case 512: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return item.kind;
			return 0;
		}
		case 513: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return item.sortOrder;
			return 0;
		}
		case 514: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return item.idHigh;
			return 0;
		}
		case 515: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return item.isVisible() ? 1 : 0;
			return 0;
		}
		// These numbers have no effect and reach the final return of 0.
		case 516:
		case 524:
		case 526:
		case 545:
		case 550:
		case 554:
		case 555:
		case 556:
		case 557:
		case 566:
		case 567:
		case 571:
		case 582:
		case 607:
		case 608:
		case 609:
		case 610:
		case 611:
		case 612:
		case 616:
		case 629:
		case 630:
		case 633:
		case 639:
		case 651:
		case 652:
		case 662:
		case 665:
			break;
		// Collects the visible entries of skillSlots into a new vector, which is returned as a
		// temporary.
		case 517: {
			Vector visibleItems = new Vector();
			for(int i = 0; i < Game.player.skillSlots.size(); i++)
			{
				ItemInfo item = (ItemInfo)Game.player.skillSlots.elementAt(i);
				if(item.isVisible())
					visibleItems.addElement(item);
			}
			return addObject(visibleItems);
		}
		case 518: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return item.isDisabled() ? 1 : 0;
			return 0;
		}
		case 519: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return item.getCategory();
			return 0;
		}
		case 520: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return item.isEquippable() ? 1 : 0;
			return 0;
		}
		case 521: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return item.isStackable() ? 1 : 0;
			return 0;
		}
		case 522: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return addObject(item.name);
			break;
		}
		case 523: {
			ItemInfo item = Game.player.findItem(args[1], (byte)args[2]);
			if(item != null)
				item.drawIcon((Graphics)getObject(args[0]), args[3], args[4], args[5]);
			break;
		}
		case 525: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return addObject(item.description);
			return 0;
		}
		// 527 and 530 build the same Menu, except that 530 always passes false as the last
		// flag.
		case 527: {
			Object obj = getObject(args[1]);
			return addObject(new Menu((String)getObject(args[0]), (Menu) obj, getStringArray(args[2]), getStringArray(args[3]), args[4], args[5]));
		}
		case 528:
			return UiHelper.getPaletteColor(args[0]);
		case 529:
			BattleUi.viewMode = args[0];
			break;
		case 530: {
			Object obj = getObject(args[1]);
			return addObject(new Menu((String)getObject(args[0]), (Menu) obj, getStringArray(args[2]), getStringArray(args[3]), args[4], false));
		}
		case 531: {
			BaseWidget menuWidget = (BaseWidget)getObject(args[1]);
			if(menuWidget != null)
				menuWidget.paint((Graphics)getObject(args[0]));
			break;
		}
		case 532: {
			BaseWidget widget = (BaseWidget)getObject(args[0]);
			if(widget != null)
				widget.onShow();
			break;
		}
		case 533: {
			BaseWidget widget = (BaseWidget)getObject(args[0]);
			if(widget != null)
				return widget.getSelection();
			break;
		}
		case 534: {
			BaseWidget widget = (BaseWidget)getObject(args[0]);
			if(widget != null)
				widget.onHide();
			break;
		}
		case 535: {
			BaseWidget widget = (BaseWidget)getObject(args[0]);
			if(widget != null)
				return widget.isReady() ? 1 : 0;
			break;
		}
		case 536:
			((BaseWidget)getObject(args[0])).reset();
			break;
		case 537:
			return addObject(new OptionPanel(args[0], (String)getObject(args[1]), getStringArray(args[2]), getStringArray(args[3])));
		case 538:
			return addObject(new MenuScreen((String)getObject(args[0]), getStringArray(args[1]), getStringArray(args[2]), (int[])getObject(args[3]), args[4] == 1, args[5] == 1));
		case 539: {
			MenuScreen ms3 = (MenuScreen)getObject(args[0]);
			if(ms3 != null)
				ms3.setListItems((String)getObject(args[1]), getStringArray(args[2]), args[3], (int[])getObject(args[4]), null);
			break;
		}
		case 540: {
			BaseWidget widget = (BaseWidget)getObject(args[0]);
			if(widget != null)
				widget.handleKeys((boolean[])getObject(args[1]));
			break;
		}
		case 541:
			return addObject(new LootPanel((String)getObject(args[1])));
		case 543: {
			LootPanel chatPanel = (LootPanel)getObject(args[0]);
			if(chatPanel != null)
				chatPanel.addEntry(args[1], args[2], args[3], (String)getObject(args[4]), args[5], args[6], args[7], args[8], false, (byte)0);
			break;
		}
		case 544: {
			LootPanel chatPanel = (LootPanel)getObject(args[0]);
			if(chatPanel != null)
				chatPanel.onHide();
			break;
		}
		case 546: {
			BaseWidget widget = (BaseWidget)getObject(args[0]);
			if(widget != null)
				widget.updateLabels((String)getObject(args[1]), (String)getObject(args[2]));
			break;
		}
		case 547: {
			BaseWidget widget = (BaseWidget)getObject(args[0]);
			if(widget != null)
				widget.finish();
			break;
		}
		case 548: {
			BaseWidget widget = (BaseWidget)getObject(args[0]);
			if(widget != null)
				return widget.isPressed() ? 1 : 0;
			break;
		}
		case 549:
			((Menu)getObject(args[0])).setItemEnabled(args[1], args[2] == 1);
			break;
		case 551: {
			BaseWidget widget = (BaseWidget)getObject(args[0]);
			if(widget != null)
				return widget.isFinished() ? 1 : 0;
			break;
		}
		case 552:
			return addObject(new MenuScreen((String)getObject(args[0]), getStringArray(args[1]), getStringArray(args[2]), (int[])getObject(args[3]), args[4] == 1, args[5] == 1));
		case 553: {
			MenuScreen list = (MenuScreen)getObject(args[0]);
			if(list != null)
				return list.getSelected();
			break;
		}
		// Fixed RGB colour per index: one value for 10, one for 8 and a third for everything else.
		case 558: {
			int i = args[0];
			if(i == 10)
				return 15792814;
			if(i == 8)
				return 16678144;
			return 16773120;
		}
		case 559: {
			MenuScreen list = (MenuScreen)getObject(args[0]);
			if(list != null)
				list.setListItems((String)getObject(args[1]), getStringArray(args[2]), args[3], (int[])getObject(args[4]), (int[])getObject(args[5]));
			break;
		}
		case 560:
			return BattleUi.selectedSlot;
		case 561:
			Monster.pendingTarget = null;
			Monster.attackPending = false;
			break;
		case 562:
			Monster.attackPending = args[0] == 1;
			break;
		case 563:
			PackageSaveThread.state = 0;
			break;
		case 564:
			return PackageSaveThread.state;
		// The PackageSaveThread is not kept here; dataReady is raised once it has been built.
		case 565: {
			byte[] data = (byte[])getObject(args[0]);
			short width = (short)args[1];
			short height = (short)args[2];
			new PackageSaveThread(data, width, height);
			BattleUi.dataReady = true;
			break;
		}
		case 568:
			BattleUi.pending = args[0] == 1;
			break;
		// Text of the slot entry, or an empty string when there is none.
		case 569: {
			SlotEntry entry = BattleUi.findEntry(args[0]);
			if(entry != null)
				return addObject(entry.text);
			return addObject("");
		}
		case 570:
			return GameScreen.showLabel ? 1 : 0;
		case 572:
			return addObject(Reply.create());
		case 573:
			return addObject(new CreateRoleScreen());
		// Role creation fields are passed narrowed to bytes; nothing happens for a null screen.
		case 574: {
			CreateRoleScreen screen = (CreateRoleScreen)getObject(args[0]);
			if(screen != null)
				screen.addRole((String)getObject(args[1]), (byte)args[2], (byte)args[3], (byte)args[4], (String)getObject(args[5]),
						(byte)args[6], (byte)args[7], (byte)args[8], (byte)args[9], (byte)args[10], (byte)args[11],
						(byte)args[12], (byte)args[13], (byte)args[14]);
			break;
		}
		case 575: {
			CreateRoleScreen screen = (CreateRoleScreen)getObject(args[0]);
			if(screen != null)
				return screen.getSelectedIndex();
			break;
		}
		case 576: {
			CreateRoleScreen screen = (CreateRoleScreen)getObject(args[0]);
			if(screen != null)
				screen.setState((byte)args[1]);
			break;
		}
		case 577: {
			CreateRoleScreen screen = (CreateRoleScreen)getObject(args[0]);
			if(screen != null)
				screen.setRoleName((String)getObject(args[1]));
			break;
		}
		case 578: {
			CreateRoleScreen screen = (CreateRoleScreen)getObject(args[0]);
			if(screen != null)
				screen.setSelectedIndex(args[1]);
			break;
		}
		case 579:
			return BattleUi.slotState(args[0]);
		case 580: {
			SlotEntry entry = BattleUi.findEntry(args[0]);
			if(entry != null)
				return entry.value;
			return -1;
		}
		case 581: {
			CreateRoleScreen screen = (CreateRoleScreen)getObject(args[0]);
			if(screen != null)
				return screen.getFaction();
			break;
		}
		case 583:
			GameScreen.queueLabel((String)getObject(args[0]), args[1], args[2] == 1);
			break;
		case 584:
			return UiManager.getScreen().getState();
		case 585:
			return AppState.hasFileConnection() ? 1 : 0;
		// Opens the chat input with a fixed title.
		case 586:
			new ChatForm("\u804a\u5929");
			ChatForm.open();
			break;
		// Keeps a most-recent-first list of names: an existing entry moves to the front, and empty
		// names and the role's own name are skipped. args[1] of 1 also starts a whisper to the
		// name.
		case 587: {
			String name = (String)getObject(args[0]);
			if(!name.equals("") && !name.equals(Game.player.name)) {
				if(ChatForm.whisperTargets.contains(name))
					ChatForm.whisperTargets.removeElement(name);
				ChatForm.whisperTargets.insertElementAt(name, 0);
				if(args[1] == 1)
					ChatForm.setWhisperTarget(name);
			}
			break;
		}
		// Same as 383, but also shows the host view.
		case 588:
			if(host != null) {
				host.showMenuMode((String)getObject(args[0]), args[1], (String)getObject(args[2]), args[3], args[4] == 1, args[5] == 1);
				host.show();
			}
			break;
		case 589: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return item.useCount;
			break;
		}
		case 590: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			String text = (String)getObject(args[1]);
			if(item != null)
				item.description = text;
			break;
		}
		case 613:
			return Game.player.stance;
		case 614:
			BaseWidget.drawAlignedFrame((Graphics)getObject(args[0]), args[1], args[2], args[3], args[4], 2759176, 16115866, args[5], args[6]);
			break;
		case 615:
			return addObject(new AttributeScreen());
		case 617: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return item.quality;
			break;
		}
		// A PlayerInfoScreen only for a person that exists; 0 otherwise.
		case 618:
			if(BattleUi.findPerson(args[0]) != null)
				return addObject(new PlayerInfoScreen(args[0]));
			return 0;
		case 619:
			BattleManager.stage = (byte)args[0];
			break;
		case 620:
			return BattleManager.stage;
		case 621:
			BaseWidget.drawInsetFrame((Graphics)getObject(args[0]), args[1], args[2], args[3], args[4]);
			break;
		case 622:
			return Game.player.stance2;
		case 623: {
			Combatant combatant = BattleManager.findUnit(args[0]);
			if(combatant != null)
				return combatant.getAttribute((byte)args[1]);
			break;
		}
		case 624:
			if(BattleManager.battleId != -1)
				return BattleManager.stageTime;
			break;
		// Only while a battle id is set; otherwise 0.
		case 625: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return item.bindType;
			return 0;
		}
		// Null account or password text comes back as an empty string.
		case 626:
			if(AppState.accountText == null)
				return addObject("");
			return addObject(AppState.accountText);
		case 627:
			if(AppState.passwordText == null)
				return addObject("");
			return addObject(AppState.passwordText);
		case 628:
			return addObject(AppState.channelId);
		case 631: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return addObject(item.extraText);
			return addObject("");
		}
		case 632:
			return Game.player.hasPartner() ? 1 : 0;
		case 634:
			return addObject(new MenuScreen((String)getObject(args[0]), getStringArray(args[3]), (Object[])getObject(args[2]), args[1], args[4], args[5] == 1, args[6] == 1));
		case 635: {
			DataInputStream stream = (DataInputStream)getObject(args[0]);
			ItemInfo item = new ItemInfo();
			item.readFrom(stream);
			return addObject(item);
		}
		case 636: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return addObject(item.extraText);
			return 0;
		}
		// Copies the object array into a new vector, empty for a null array, and hands it to the
		// list with the index in args[1].
		case 637: {
			Object[] entries = (Object[])getObject(args[2]);
			MenuScreen list = (MenuScreen)getObject(args[0]);
			if(list != null) {
				Vector vector = new Vector();
				if(entries != null) {
					for(int i = 0; i < entries.length; i++)
						vector.addElement(entries[i]);
				}
				list.setOptions(args[1], vector);
			}
			break;
		}
		case 638: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if(item != null)
				return item.kind;
			return 0;
		}
		// args[0] of 0 counts skills; any other value counts items.
		case 640:
			if (args[0] == 0) {
				return Game.player.skillSlots.size();
			}
			return Game.player.itemSlots.size();
		case 641: {
			ItemInfo itemToGet = Game.player.findSkill(args[0], (byte)args[1]);
			if (itemToGet != null) {
				return addObject(itemToGet);
			}
			break;
		}
		case 642:
			MessageToaster.enqueue((String)getObject(args[0]), (String)getObject(args[1]), args[2], args[3]);
			break;
		case 643:
			return addObject(Game.player.chatLineIds());
		// Chat line natives 644 to 649 look the line up by id on every call and return 0 when it
		// is missing.
		case 644: {
			QuestData qd = Game.player.findChatLine(args[0]);
			if (qd != null)
				return addObject(qd);
			break;
		}
		case 645: {
			QuestData qd = Game.player.findChatLine(args[0]);
			if (qd != null)
				return qd.parentId;
			break;
		}
		// Appends a fixed suffix to the title when the state is 3.
		case 646: {
			QuestData qd = Game.player.findChatLine(args[0]);
			if (qd != null)
				return addObject(new StringBuffer().append(qd.title).append(qd.state == 3 ? "(\u5b8c\u6210)" : "").toString());
			break;
		}
		case 647: {
			QuestData qd = Game.player.findChatLine(args[0]);
			if (qd != null)
				return qd.state;
			break;
		}
		case 648: {
			QuestData qd = Game.player.findChatLine(args[0]);
			if (qd != null)
				return addObject(QuestData.taskTypeNames[qd.typeIndex]);
			break;
		}
		case 649: {
			QuestData qd = Game.player.findChatLine(args[0]);
			if (qd != null)
				return addObject(qd.getLevel());
			break;
		}
		case 650:
			return addObject(Game.player.findTaskQuests(args[0]));
		case 653: {
			MenuScreen list = (MenuScreen)getObject(args[0]);
			if(list != null)
				list.clearOptions();
			break;
		}
		case 654:
			return addObject(new int[]{-1, -1});
		case 655: {
			GameActor actor = UiHelper.getObject(args[0], args[1]);
			if(actor != null)
				return actor.getBodyWidth();
			break;
		}
		case 656:
			return addObject(new int[]{-1, -1, -1, -1});
		case 657:
			return addObject(new PagedText((String)getObject(args[0]), args[1], args[2]));
		case 658: {
			PagedText pagedText = (PagedText)getObject(args[0]);
			if(pagedText != null)
				return pagedText.getLineCount();
			break;
		}
		case 659: {
			Graphics g = (Graphics)getObject(args[0]);
			PagedText pagedText = (PagedText)getObject(args[1]);
			if(g != null && pagedText != null)
				pagedText.draw(g, args[2], args[3], args[4], args[5]);
			break;
		}
		case 660:
			BaseWidget.drawTag((Graphics)getObject(args[0]), args[1], args[2], args[3], args[4], 16115866, 12632256);
			break;
		// Year followed directly by the month; Calendar months count from 0, hence the + 1.
		case 661: {
			Calendar cal = Calendar.getInstance();
			return addObject(new StringBuffer().append(cal.get(Calendar.YEAR)).append("").append(cal.get(Calendar.MONTH) + 1).toString());
		}
		// The new SyncListener is also kept in ItemLists.listener, replacing any earlier one.
		case 663: {
			Event panel = (Event)getObject(args[0]);
			String title = (String)getObject(args[1]);
			ItemLists.listener = new SyncListener(title, args[2]);
			ItemLists.listener.setBounds(args[3], args[4], args[5], args[6]);
			ItemLists.listener.recalcLayout();
			panel.addChild(ItemLists.listener);
			return addObject(ItemLists.listener);
		}
		case 664: {
			Event panel = (Event)getObject(args[0]);
			String title = (String)getObject(args[1]);
			ListPanel listPanel664 = new ListPanel(title, args[2], args[3]);
			listPanel664.setBounds(args[4], args[5], args[6], args[7]);
			listPanel664.layout();
			panel.addChild(listPanel664);
			return addObject(listPanel664);
		}
		default:
			return callTrade(funcid, args);
		}
		return 0;
	}

	/**
	 * Handles native numbers from 768: focus and trade lists, role and attribute screens,
	 * equipment triggers, crafting, chat links, grids and save data. Unknown numbers go on to
	 * callMisc.
	 */
	public int callTrade(short funcid, int[] args)
	{
		switch(funcid)
		{
		case 768:
			((Event)getObject(args[0])).onShow();
			return 0;
		case 769: {
			Component component = (Component)getObject(args[0]);
			if(component != null)
				return component.getTag();
			return 0;
		}
		case 770: {
			Event panel = (Event)getObject(args[0]);
			if((Component)getObject(args[1]) == panel.getFocused())
				return 1;
			return 0;
		}
		// Only the two trade bag components are asked for a tag; any other focused component gives
		// 0.
		case 771: {
			Component focused = ((Event)getObject(args[0])).getFocused();
			if (!focused.getText().equals("tradeBagA") && !focused.getText().equals("tradeBagB")) {
				return 0;
			}
			return ((ListPanel)focused).getTag();
		}
		// Bounds-checked reads of the two trade lists; an out-of-range index or a null entry gives
		// 0.
		case 772:
			if (args[0] >= 0 && args[0] < ItemLists.slotsA.size()) {
				ItemInfo itemObj = (ItemInfo)ItemLists.slotsA.elementAt(args[0]);
				if (itemObj != null)
					return addObject(itemObj);
				return 0;
			}
			return 0;
		case 773:
			if (args[0] >= 0 && args[0] < ItemLists.slotsB.size()) {
				ItemInfo itemObj = (ItemInfo)ItemLists.slotsB.elementAt(args[0]);
				if (itemObj != null)
					return addObject(itemObj);
				return 0;
			}
			return 0;
		// Appends the skillSlots entry at args[0] to trade list A.
		case 774: {
			ItemInfo item = (ItemInfo)Game.player.skillSlots.elementAt(args[0]);
			ItemLists.slotsA.addElement(item);
			return 0;
		}
		case 775:
			((ToggleButton)getObject(args[0])).setChecked(true);
			return 1;
		case 776:
			((ToggleButton)getObject(args[0])).setChecked(false);
			return 0;
		case 777: {
			CreateRoleScreen screen = (CreateRoleScreen)getObject(args[0]);
			if (screen != null)
				return screen.getGender();
			return 0;
		}
		case 784: {
			CreateRoleScreen screen = (CreateRoleScreen)getObject(args[0]);
			if (screen != null)
				return screen.getClassIndex();
			return 0;
		}
		case 785: {
			AttributeScreen screen = (AttributeScreen)getObject(args[0]);
			if (screen != null)
				return screen.getSelectedTab();
			return 0;
		}
		case 786: {
			AttributeScreen screen = (AttributeScreen)getObject(args[0]);
			if (screen != null)
				return addObject(screen.getBaseAttributes());
			return 0;
		}
		case 787: {
			AttributeScreen screen = (AttributeScreen)getObject(args[0]);
			if (screen != null)
				return addObject(screen.getAbilityValues());
			return 0;
		}
		case 788: {
			AttributeScreen screen = (AttributeScreen)getObject(args[0]);
			if (screen != null)
				return screen.getRemainingPoints();
			return 0;
		}
		case 789: {
			AttributeScreen screen = (AttributeScreen)getObject(args[0]);
			if (screen != null)
				screen.setMinValues((int[])getObject(args[1]));
			return 0;
		}
		case 790: {
			AttributeScreen screen = (AttributeScreen)getObject(args[0]);
			if (screen != null)
				return screen.isChanged() ? 1 : 0;
			return 0;
		}
		case 791:
			return addObject(new MenuScreen((String)getObject(args[0])));
		case 792: {
			ItemInfo item = Game.player.findItem(args[0], (byte)args[1]);
			if (item != null)
				return addObject(item);
			return 0;
		}
		case 793:
		case 800:
		case 807:
		case 841:
		case 856:
		case 901:
			return 0;
		// -1 for a null handle, unlike most readers, which give 0.
		case 801: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if (item != null)
				return item.idHigh;
			return -1;
		}
		case 802: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if (item != null)
				return item.extraKind;
			return -1;
		}
		case 803:
			return addObject(BattleManager.pendingA);
		case 804:
			return addObject(BattleManager.pendingB);
		case 805:
			return BattleManager.isCreatureOf(args[0], args[1]) ? 1 : 0;
		// args[1] of -1 uses the list's selected type as the trigger key; the result is 0 when no
		// entry has that key.
		case 806:
			if (args[1] == -1) {
				byte typeKey = ((MenuScreen)getObject(args[0])).statusBar.getSelectedIndex();
				return addObject((EquipInfo)Game.player.triggers.get(new Byte(typeKey)));
			}
			return addObject((EquipInfo)Game.player.triggers.get(new Byte((byte)args[1])));
		// 1 when an equipment entry exists under the item's extraKind.
		case 808: {
			byte typeKey = ((ItemInfo)getObject(args[0])).extraKind;
			return Game.player.triggers.get(new Byte(typeKey)) != null ? 1 : 0;
		}
		case 809: {
			byte key = (byte)args[0];
			if (Game.player.triggers.get(new Byte(key)) == null)
				return 0;
			return addObject((EquipInfo)Game.player.triggers.get(new Byte(key)));
		}
		case 816:
			return ((CreateRoleScreen)getObject(args[0])).hasFinished() ? 1 : 0;
		case 817:
			((CreateRoleScreen)getObject(args[0])).setFinished(args[1] == 1);
			return 0;
		case 818:
			return addObject(new CraftScreen((byte)args[0]));
		case 819:
			return addObject(ItemLists.title);
		case 820:
			return ItemLists.rowCount;
		case 821:
			((CraftScreen)getObject(args[0])).setItemData((byte)args[1], (int[])getObject(args[2]),
					(int[])getObject(args[3]), getStringArray(args[4]), getStringArray(args[5]),
					(short[])getObject(args[6]), (short[])getObject(args[7]), (int[])getObject(args[8]),
					(int[])getObject(args[9]), (int[])getObject(args[10]), (int[])getObject(args[11]),
					(int[])getObject(args[12]), (boolean[])getObject(args[13]), (int[])getObject(args[14]),
					(byte[])getObject(args[15]));
			return 0;
		case 822:
			((CraftScreen)getObject(args[0])).requestCraft((byte)args[1]);
			return 0;
		case 823: {
			// item at index args[1] of the skill list (args[0] == 0) or the item list
			ItemInfo item = null;
			int listType = args[0];
			if (listType == 0) {
				if (args[1] < 0 || args[1] >= Game.player.skillSlots.size())
					return 0;
			} else if (args[1] < 0 || args[1] >= Game.player.itemSlots.size()) {
				return 0;
			}
			if (listType == 0 && args[1] < Game.player.skillSlots.size()) {
				item = (ItemInfo)Game.player.skillSlots.elementAt(args[1]);
			} else if (args[1] < Game.player.itemSlots.size()) {
				item = (ItemInfo)Game.player.itemSlots.elementAt(args[1]);
			}
			if (item != null)
				return addObject(item);
			return 0;
		}
		case 824:
			return addObject(selectList(args[0]));
		case 825:
			((TextOrImageLabel)getObject(args[0])).setText((String)getObject(args[1]));
			return 0;
		case 832:
			return ((SyncListener)getObject(args[0])).isLocked(args[1]) ? 1 : 0;
		case 833:
			return addObject(((SyncListener)getObject(args[0])).getItem(args[1]));
		case 834:
			return ((SyncListener)getObject(args[0])).getItemCount();
		// args[1] of 0 reads counter A for slot 0 and B otherwise; 1 resets that counter and
		// returns -1. Other modes continue into 836.
		case 835: {
			int slotIndex = args[0];
			if (args[1] == 0) {
				if (slotIndex == 0)
					return ItemLists.leftId;
				return ItemLists.rightId;
			}
			if (args[1] == 1) {
				if (slotIndex == 0)
					ItemLists.leftId = 0;
				else
					ItemLists.rightId = 0;
				return -1;
			}
		}
			// fall through
		case 836: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if (item != null)
				return item.kind;
			return 0;
		}
		case 837:
			((CraftScreen)getObject(args[0])).computeScrollLayout();
			AppState.initialized = true;
			return 0;
		case 838:
			((CraftScreen)getObject(args[0])).updateScrollBar();
			return 0;
		case 839:
			ItemLists.clearAll();
			return 0;
		case 840:
			return ((CraftScreen)getObject(args[0])).isCraftable() ? 1 : 0;
		case 848: {
			Component comp = (Component)getObject(args[0]);
			int value = args[1];
			if (comp != null)
				comp.setEnabled(value != 0);
			return 0;
		}
		case 849:
			((CraftScreen)getObject(args[0])).setMaterialData(args[1], (String)getObject(args[2]), (byte)args[3],
					(int[])getObject(args[4]), getStringArray(args[5]), (byte[])getObject(args[6]), (byte[])getObject(args[7]));
			return 0;
		case 850:
			return ((CraftScreen)getObject(args[0])).getItemId();
		case 851: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if (item != null)
				return item.idLow;
			return 0;
		}
		// ItemScreen.currentItem holds a single item shared by natives 853 and 854.
		case 852:
			return addObject(new ItemScreen((String)getObject(args[0]), null));
		case 853:
			ItemScreen.currentItem = (ItemInfo)getObject(args[0]);
			return 0;
		case 854:
			return addObject(ItemScreen.currentItem);
		case 855:
			return addObject(((ItemInfo)getObject(args[0])).getDescription());
		case 857: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if (item != null && item.quality == 0)
				return 1;
			return 0;
		}
		case 864: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if (item != null)
				return item.getQuality();
			return 0;
		}
		// Returns every trigger entry whose slot is not 10, in enumeration order, in an array
		// sized from the table size less one when key 10 is present.
		case 865: {
			int count = 0;
			int size = Game.player.triggers.size();
			if (Game.player.triggers.get(new Byte((byte)10)) != null)
				size--;
			EquipInfo[] equips = new EquipInfo[size];
			Enumeration equipKeys = Game.player.triggers.keys();
			while (equipKeys.hasMoreElements()) {
				EquipInfo info = (EquipInfo)Game.player.triggers.get(equipKeys.nextElement());
				if (info.slot != 10) {
					equips[count] = info;
					count++;
				}
			}
			return addObject(equips);
		}
		// Two passes over the skill slots: the first counts entries of quality 0 whose extraKind
		// is not 10, the second fills an array of exactly that size.
		case 866: {
			int count = 0;
			int index = 0;
			int totalSkills = Game.player.skillSlots.size();
			for (int i = 0; i < totalSkills; i++) {
				ItemInfo skill = (ItemInfo)Game.player.skillSlots.elementAt(i);
				if (skill != null && skill.getQuality() == 0 && skill.extraKind != 10)
					count++;
			}
			ItemInfo[] skillArr = new ItemInfo[count];
			for (int i = 0; i < totalSkills; i++) {
				ItemInfo skill = (ItemInfo)Game.player.skillSlots.elementAt(i);
				if (skill != null && skill.getQuality() == 0 && skill.extraKind != 10) {
					skillArr[index] = skill;
					index++;
				}
			}
			return addObject(skillArr);
		}
		// Sell price while the item is below its maximum count, raised to at least 1; full items
		// give 0. Example: sellPrice 0 with count 3 of 5 gives 1.
		case 867: {
			int price = 0;
			ItemInfo itemObj = (ItemInfo)getObject(args[0]);
			if (itemObj != null) {
				if (itemObj.pad > itemObj.subKind) {
					price = itemObj.sellPrice;
					if (price < 1)
						price = 1;
				}
				return price;
			}
			return 0;
		}
		// args[1] of 0 formats count and maximum, such as "3/5"; other values return the kind list
		// for the filter in args[0].
		case 868: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if (item != null) {
				switch (args[1]) {
				case 0: {
					String prefix = new String();
					return addObject(new StringBuffer().append(prefix).append(item.subKind).append("/").append(item.pad).toString());
				}
				default:
					return addObject(listItemKinds(args[0]));
				}
			}
			return 0;
		}
		case 869:
			return addObject(listItemKinds(args[0]));
		case 870:
			hintText = (String)getObject(args[0]);
			titleText = (String)getObject(args[1]);
			return 0;
		case 871:
			return addObject(hintText);
		case 872:
			return addObject(titleText);
		case 873:
			((Event)getObject(args[0])).setVisible2(args[1] == 1);
			return 0;
		case 874:
			return Action.finishRequested ? 1 : 0;
		case 875:
			stateFlagA = args[0];
			stateFlagB = args[1];
			stateFlagC = args[2];
			return 0;
		case 876:
			return stateFlagA;
		case 877:
			return stateFlagB;
		case 878:
			return stateFlagC;
		case 879:
			return stateFlagD;
		case 880:
			stateFlagD = args[0];
			return 0;
		case 881: {
			Event panel = (Event)getObject(args[0]);
			String title = (String)getObject(args[1]);
			// With args[10] equal to 9, the width in args[6] is replaced: 216 from 320 up, 168
			// below.
			if (args[10] == 9) {
				if (args[6] >= 320)
					args[6] = 216;
				else
					args[6] = 168;
			}
			ScrollGrid grid = new ScrollGrid(title, args[4], args[5], args[6], args[7], (short[][])getObject(args[8]),
					(Sprite2)getObject(args[9]), args[10], args[11]);
			grid.setPosition(args[2], args[3]);
			panel.addChild(grid);
			return addObject(grid);
		}
		case 882:
			// -1 is the player's own tree, the one of its class, as owner -1 is the player in 342 to 347
			if (args[0] == -1)
				args[0] = Game.player.classId;
			if (args[1] == 3)
				return addObject(Game.player.loadSkillMap(args[0]));
			if (args[1] == 4)
				return addObject(Game.player.loadSkillTitle(args[0]));
			if (args[1] == 0)
				return addObject(Game.player.loadSkillNames(args[0]));
			if (args[1] == 1)
				return addObject(Game.player.loadSkillIds(args[0], 0));
			if (args[1] == 2)
				return addObject(Game.player.loadSkillIds(args[0], 1));
			return 0;
		case 883:
			return ((ScrollGrid)getObject(args[0])).getSelected();
		case 884:
			return ((ScrollGrid)getObject(args[0])).getCursorCol();
		case 885:
			return ((ScrollGrid)getObject(args[0])).getCursorRow();
		case 886:
			return ((ScrollGrid)getObject(args[0])).moveCursorTo(args[1], args[2]);
		case 887:
			((ScrollGrid)getObject(args[0])).setCells((int[])getObject(args[1]));
			return 1;
		case 888:
			return ((ScrollGrid)getObject(args[0])).getCellRect(args[1], args[2], (int[])getObject(args[3]), args[4] == 1);
		case 889: {
			ScrollGrid grid = (ScrollGrid)getObject(args[0]);
			// Same rule as 881 but on args[4]: up to 240 becomes 168, from 320 becomes 216, and
			// values in between are kept.
			if (args[8] == 9) {
				if (args[4] <= 240)
					args[4] = 168;
				else if (args[4] >= 320)
					args[4] = 216;
			}
			return grid.setGrid(args[1], args[2], args[3], args[4], (short[][])getObject(args[5]),
					(Sprite2)getObject(args[6]), args[7]);
		}
		case 890:
			ChatForm.open();
			return 0;
		case 891:
			ChatForm.whisperMode = args[0] == 1;
			return 0;
		case 892:
			return ChatForm.bagRequested ? 1 : 0;
		case 893:
			ChatForm.bagRequested = args[0] == 1;
			return 0;
		case 894: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if (item != null) {
				// Appends a coloured link tag to the chat text. toHexString drops leading zeros,
				// so colour 0x00ff00 becomes "ff00" and the tag starts "<cff00>". Quality 0 links
				// by idHigh, other qualities by idLow.
				String color = String.valueOf(Integer.toHexString(UiHelper.getPaletteColor(item.sortOrder)));
				ChatForm.messageText = new StringBuffer().append(ChatForm.messageText).append("<c").append(color).append(">")
						.append(item.name).append("</c>").toString();
				ChatForm.pendingType = item.quality;
				if (ChatForm.pendingType == 0) {
					ChatForm.pendingCount = item.idHigh;
					return 0;
				}
				ChatForm.pendingCount = item.idLow;
			}
			return 0;
		}
		case 895:
			return ChatForm.taskListRequested ? 1 : 0;
		case 896: {
			// Numbers the 6x3 grid column by column: cells[j][i] = i * 6 + j, so cells[0][0] is 0,
			// cells[5][0] is 5 and cells[5][2] is 17.
			short[][] cells = new short[6][3];
			short value = 17;
			for (int i = 2; i >= 0; i--) {
				for (int j = 5; j >= 0; j--) {
					cells[j][i] = value;
					value--;
				}
			}
			return addObject(cells);
		}
		// Falls back to a new Tile of kind 1 for the id when no entry is found, so the handle
		// returned is never 0.
		case 898: {
			Tile tile;
			if (args[0] == -1) {
				tile = Game.player.findPet(args[1]);
			} else {
				MapLayer npc = Game.player.findNpc(args[0]);
				if (npc != null)
					tile = npc.findEntry(args[1]);
				else
					tile = null;
			}
			if (tile != null)
				return addObject(tile);
			return addObject(new Tile(args[1], (byte)1));
		}
		case 899:
			return addObject(((Tile)getObject(args[0])).getDescription());
		case 900:
			UiHelper.drawTooltip((Graphics)getObject(args[0]), (PagedText)getObject(args[1]), args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9]);
			return 0;
		case 902: {
			ItemInfo item = Game.player.findSkillNth(args[0], (byte)args[1], args[2]);
			if (item != null)
				return addObject(item);
			return 0;
		}
		case 912:
			ChatForm.taskListRequested = args[0] == 1;
			return 0;
		case 913: {
			QuestData quest = (QuestData)getObject(args[0]);
			if (quest != null) {
				ChatForm.messageText = new StringBuffer().append(ChatForm.messageText).append("<c00ff00>").append(quest.title)
						.append("</c>").toString();
				ChatForm.pendingExtra = quest.id;
			}
			return 0;
		}
		case 914: {
			ItemInfo item = new ItemInfo();
			item.name = "";
			return addObject(item);
		}
		case 915:
			// Map width in pixels, 16 per column.
			return BattleUi.mapColumns * 16;
		case 916:
			FileCache.slot = args[0];
			return 0;
		case 917:
			return FileCache.slot;
		case 918:
			return FileCache.getCount();
		case 919:
			return addObject(FileCache.getSummary());
		// Skips a leading int, loads the rest and closes the stream; read errors are swallowed and
		// the result is 0 either way.
		case 920: {
			DataInputStream stream = FileCache.openPackage();
			if (stream != null) {
				try {
					stream.readInt();
					FileCache.loadPackage(stream);
					stream.close();
					return 0;
				} catch (Exception e) {
					try {
						stream.close();
					} catch (IOException e2) {
					}
					return 0;
				}
			}
			return 0;
		}
		case 921:
			return ResourceWriter.state;
		default:
			return callMisc(funcid, args);
		}
	}

	/**
	 * Handles native numbers from 1024: patch data, map tiles, grids, quest and chat data,
	 * records, string buffers, team info and battle rounds. Unknown numbers go on to callWidget.
	 */
	public int callMisc(short funcid, int[] args)
	{
		switch(funcid)
		{
		case 1024:
			new ResourceWriter((byte[])getObject(args[0]));
			return 0;
		case 1025:
			return addObject(MapLoader.loadTiles(args[0]));
		case 1026:
			return addObject(MapLoader.getFlaggedCells(args[0], args[1]));
		case 1027:
			return addObject(MapLoader.getObjectLayer(args[0], args[1]));
		case 1028: {
			ScrollGrid grid = (ScrollGrid)getObject(args[0]);
			if (grid != null)
				grid.setSprites((Sprite2)getObject(args[1]), (short[])getObject(args[2]), (short[])getObject(args[3]), (short[])getObject(args[4]));
			return 0;
		}
		case 1029:
			// Packs posTileX into the high 16 bits and BattleUi.curY into the low ones; for
			// example 5 and 7 give 327687.
			return (Game.player.mapId << 16) + BattleUi.curY;
		case 1030:
			if (args[1] == 0) {
				// Bob offset from the tick counter: ticks 0 to 5 give 0 to 5, ticks 6 to 9 give 3
				// down to 0. The frame is drawn only when args[1] is 0.
				int bob = (int) GameScreen.tickCount % 10;
				if (bob > 5)
					bob = 9 - bob;
				UiHelper.uiMainSprite.drawFrameAnchored((Graphics)getObject(args[0]), 27, args[2], args[3] - bob, 0, 33);
			}
			return 0;
		case 1031:
			return ((ScrollGrid)getObject(args[0])).computeOffset(args[1], args[2]);
		case 1032:
			return AppState.connectionState();
		case 1033:
			return addObject(MapLoader.getFlaggedNames(args[0]));
		case 1034:
			return addObject(((CraftScreen)getObject(args[0])).getItemPreview());
		case 1040:
			return addObject(((CraftScreen)getObject(args[0])).getItemName());
		case 1041:
			return ((CraftScreen)getObject(args[0])).getItemCategory();
		case 1042:
		case 1110:
		case 1161:
		case 1168:
		case 1169:
		case 1170:
		case 1171:
		case 1172:
			return 0;
		case 1043:
			return MapLoader.getArea(args[0]);
		// Replaces the list's items with a copy of the array, or null for a null array, and
		// returns the resulting item count.
		case 1044: {
			MenuScreen list = (MenuScreen)getObject(args[0]);
			Object[] entries = (Object[])getObject(args[2]);
			Vector vector = new Vector();
			if (entries == null) {
				vector = null;
			} else {
				for (int i = 0; i < entries.length; i++)
					vector.addElement(entries[i]);
			}
			list.list.setItems(vector);
			return list.list.getItems().size();
		}
		case 1045:
			return addObject(Sprite.create(ResourceCache.loadData((String)getObject(args[0]), args[5] == 1), args[1], args[2], args[3], args[4] == 1));
		case 1046:
			return ((CreateRoleScreen)getObject(args[0])).enterRequested ? 1 : 0;
		case 1047:
			BattleUi.reload();
			return 0;
		case 1048:
			BaseWidget.drawHeader((Graphics)getObject(args[0]), args[1], args[2], (String)getObject(args[3]), args[4] == 1, 11134198);
			return 0;
		case 1049: {
			// Null bytes give 0; the frame caches are prepared whichever value args[1] has.
			byte[] data = GameScreen.loadData((String)getObject(args[0]), false);
			if (data == null)
				return 0;
			Sprite2 sprite = new Sprite2(data);
			if (args[1] != 0) {
				if (sprite.frameSet != null)
					sprite.frameSet.prepareCache();
			} else if (sprite.frameSet != null) {
				sprite.frameSet.prepareCache();
			}
			return addObject(sprite);
		}
		case 1056:
			((ScrollGrid)getObject(args[0])).setOptions(args[1] != 0, args[2] != 0);
			return 0;
		case 1057:
			GameScreen.debugMode = args[0] == 1;
			return 0;
		case 1058:
			return addObject(MapLoader.readMapTitle(args[0]));
		case 1059:
			return Game.player.chatLines.size();
		case 1060:
			return addObject(((QuestData) Game.player.chatLines.elementAt(args[0])).title);
		case 1061:
			return addObject(Game.player.chatLines.elementAt(args[0]));
		case 1062:
			UiHelper.drawOutlinedStringDefault((Graphics)getObject(args[0]), (String)getObject(args[1]), args[2], args[3], args[4], args[5], args[6]);
			return 0;
		case 1063:
			return ((QuestData)getObject(args[0])).state;
		case 1064:
			return ((LootPanel)getObject(args[0])).getSelectedId();
		case 1065: {
			LootPanel chatPanel = (LootPanel)getObject(args[0]);
			if (chatPanel != null)
				chatPanel.addEntry(args[1], args[2], args[3], (String)getObject(args[4]), args[5], args[6], args[7], args[8], true, (byte)0);
			return 0;
		}
		case 1066: {
			LootPanel chatPanel = (LootPanel)getObject(args[0]);
			if (chatPanel != null)
				chatPanel.addEntry(args[1], args[2], args[3], (String)getObject(args[4]), args[5], args[6], args[7], args[8], false, (byte)args[9]);
			return 0;
		}
		case 1072:
			return addObject(((LootPanel)getObject(args[0])).getSelectedItem());
		case 1073: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if (item != null)
				return item.cooldown;
			return 0;
		}
		case 1074:
			return addObject(((LootPanel)getObject(args[0])).getToggles());
		case 1075:
			return addObject(new LootPanel((String)getObject(args[1]), args[2], (short)args[3]));
		case 1076:
			return addObject(BattleUi.findPerson(args[0]));
		case 1077:
			return Game.player.removeQuest(args[0]);
		case 1078:
			GameScreen.lastMessage = (String)getObject(args[0]);
			return 0;
		case 1079:
			return addObject(listItemIndices(args[0]));
		case 1080:
			CraftScreen.refreshPending = args[0] == 1;
			return 0;
		// Map size in pixels, 16 per tile, width here and height in 1088.
		case 1081:
			return MapLoader.mapWidth * 16;
		case 1088:
			return MapLoader.mapHeight * 16;
		case 1089:
			return AppState.reloginPending ? 1 : 0;
		case 1090:
			AppState.reloginPending = args[0] == 1;
			return 0;
		case 1091:
			return addObject(new MenuScreen((String)getObject(args[0]), getStringArray(args[3]), getStringArray(args[1]), (int[])getObject(args[2]), args[4] == 1, args[5] == 1, args[6]));
		case 1092:
			GameRole.autoMoving = args[0] == 1;
			return 0;
		case 1094:
			BattleManager.setAllWaiting(args[0] == 0);
			return 0;
		case 1095:
			Game.player.name = (String)getObject(args[0]);
			Game.player.nameWidth = AppState.font.stringWidth(Game.player.name);
			return 0;
		case 1096:
			AppState.addRecord((Record)getObject(args[0]));
			return 0;
		case 1097:
			return addObject(new Record(args[0], args[1]));
		case 1104:
			// Record ids as decimal strings, or 0 when there are no records.
			if (AppState.records.size() > 0) {
				String[] ids = new String[AppState.records.size()];
				for (int i = 0; i < AppState.records.size(); i++)
					ids[i] = String.valueOf(((Record)AppState.records.elementAt(i)).rowIndex);
				return addObject(ids);
			}
			return 0;
		// Maps record statuses 1 to 5 to fixed labels; any other status leaves a null element.
		case 1105:
			if (AppState.records.size() > 0) {
				String[] states = new String[AppState.records.size()];
				for (int i = 0; i < AppState.records.size(); i++) {
					int status = ((Record)AppState.records.elementAt(i)).colIndex;
					if (status == 1)
						states[i] = "\u7b49\u5f85";
					else if (status == 2)
						states[i] = "\u53d1\u9001\u4e2d";
					else if (status == 3)
						states[i] = "\u6210\u529f";
					else if (status == 4)
						states[i] = "\u5931\u8d25";
					else if (status == 5)
						states[i] = "\u672a\u77e5";
				}
				return addObject(states);
			}
			return 0;
		case 1106:
			AppState.updateRecord(args[0], args[1]);
			return 0;
		case 1107:
			UiHelper.drawAltText((String)getObject(args[0]), (Graphics)getObject(args[1]), args[2], args[3], args[4], args[5]);
			return 0;
		// Parses in radix args[1]; empty or null text gives 0, and ("ff", 16) gives 255.
		case 1108: {
			String str = (String)getObject(args[0]);
			if (str == null || str.equals(""))
				str = "0";
			return Integer.parseInt(str, args[1]);
		}
		case 1109:
			AppState.currentId = args[0];
			AppState.pendingId = args[1];
			return 0;
		case 1111:
			if (args[0] == 1) {
				MessageToaster.paused = true;
				return 0;
			}
			MessageToaster.paused = false;
			return 0;
		// -1 clears the selection; any other value selects that entry of skillSlots.
		case 1112:
			Game.player.currentMapId = args[0];
			if (Game.player.currentMapId != -1) {
				Game.player.currentMap = (ItemInfo)Game.player.skillSlots.elementAt(Game.player.currentMapId);
				return 0;
			}
			Game.player.currentMap = null;
			return 0;
		case 1113:
			Game.player.lastMapId = args[0];
			if (Game.player.lastMapId != -1) {
				Game.player.lastMap = (ItemInfo)Game.player.skillSlots.elementAt(Game.player.lastMapId);
				return 0;
			}
			Game.player.lastMap = null;
			return 0;
		// Finds the selected entry again by idLow, searching from the end, refreshes the stored
		// reference and returns its index; -1 when nothing is selected.
		case 1120:
			if (Game.player.currentMap == null)
				return -1;
			for (int i = Game.player.skillSlots.size() - 1; i >= 0; i--) {
				ItemInfo item = (ItemInfo)Game.player.skillSlots.elementAt(i);
				if (item.idLow == Game.player.currentMap.idLow) {
					Game.player.currentMap = item;
					return i;
				}
			}
			return -1;
		case 1121:
			if (Game.player.lastMap == null)
				return -1;
			for (int i = Game.player.skillSlots.size() - 1; i >= 0; i--) {
				ItemInfo item = (ItemInfo)Game.player.skillSlots.elementAt(i);
				if (item.idLow == Game.player.lastMap.idLow) {
					Game.player.lastMap = item;
					return i;
				}
			}
			return -1;
		case 1122:
			UiHelper.drawText((String)getObject(args[0]), (Graphics)getObject(args[1]), args[2], args[3], args[4], args[5]);
			return 0;
		// String buffer natives 1123 to 1126; append adds the resolved object's string form.
		case 1123:
			return addObject(new StringBuffer(50));
		case 1124: {
			StringBuffer buffer = (StringBuffer)getObject(args[0]);
			if (buffer != null)
				buffer.delete(0, buffer.length());
			return 0;
		}
		case 1125:
			((StringBuffer)getObject(args[0])).append(getObject(args[1]));
			return 0;
		case 1126:
			return addObject(((StringBuffer)getObject(args[0])).toString());
		case 1127: {
			Vector lines = Game.player.findChatLine(args[0]).listTaskKeys();
			int size = lines.size();
			String[] values = new String[size];
			for (int i = 0; i < size; i++)
				values[i] = String.valueOf(lines.elementAt(i));
			return addObject(values);
		}
		case 1128:
			return addObject(Game.player.findChatLine(args[0]).findTaskInfo((String)getObject(args[1])));
		case 1129:
			((Graphics)getObject(args[0])).fillRoundRect(args[1], args[2], args[3], args[4], args[5], args[6]);
			return 0;
		// Fills attrs in the order agility, vitality, intellect, spirit, charm, strength and
		// caches their decimal strings; the shared string array itself is returned.
		case 1136: {
			int tempStr = Game.player.strength;
			int tempAgi = Game.player.agility;
			int tempVit = Game.player.physique;
			int tempInt = Game.player.wisdom;
			int tempSpi = Game.player.spirit;
			int tempChr = Game.player.badgeCount;
			Game.player.attrs[0] = tempAgi;
			Game.player.attrs[1] = tempVit;
			Game.player.attrs[2] = tempInt;
			Game.player.attrs[3] = tempSpi;
			Game.player.attrs[4] = tempChr;
			Game.player.attrs[5] = tempStr;
			Game.player.titles[0] = new Integer(Game.player.attrs[0]).toString();
			Game.player.titles[1] = new Integer(Game.player.attrs[1]).toString();
			Game.player.titles[2] = new Integer(Game.player.attrs[2]).toString();
			Game.player.titles[3] = new Integer(Game.player.attrs[3]).toString();
			Game.player.titles[4] = new Integer(Game.player.attrs[4]).toString();
			Game.player.titles[5] = new Integer(Game.player.attrs[5]).toString();
			return addObject(Game.player.titles);
		}
		// Hour and minute without zero padding: 9 and 5 give "9:5".
		case 1137: {
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);
			StringBuffer tm = new StringBuffer();
			tm.append(hour);
			tm.append(":");
			tm.append(min);
			return addObject(tm.toString());
		}
		case 1138:
			return GameScreen.dirty ? 1 : 0;
		case 1139:
			return GameScreen.paused ? 1 : 0;
		case 1140:
			GameScreen.dirty = args[0] == 1;
			return 0;
		case 1141:
			GameScreen.paused = args[0] == 1;
			return 0;
		case 1142:
			((MenuScreen)getObject(args[0])).addItems((String)getObject(args[1]), getStringArray(args[2]));
			return 0;
		case 1143:
			new QuickChatMenu();
			QuickChatMenu.showQuickChat();
			return 0;
		case 1144:
			return addObject(QuickChatMenu.messages);
		case 1145:
			if (BattleManager.hasOwner(args[0]))
				return 1;
			return 0;
		// The monster met on the map that opened the battle view (BattleManager.currentScene), -1
		// when the battle did not start from one.
		case 1146:
			if (BattleManager.currentScene != null)
				return BattleManager.currentScene.id;
			return -1;
		// 1 while orderVersion differs from pendingCount, which native 319 advances.
		case 1152:
			if (BattleManager.orderVersion != BattleManager.pendingCount)
				return 1;
			return 0;
		case 1153:
			return BattleManager.countUnits(args[0] == 1, args[1] == 1);
		case 1154:
			return addObject(new TextBox((String)getObject(args[0]), args[1], args[2]));
		// Status, limit, offset and extent of the list's current widget, all 0 when it has none.
		case 1155: {
			int[] data = new int[4];
			BaseWidget widget = ((MenuScreen)getObject(args[0])).getCurrentWidget();
			if (widget != null) {
				data[0] = widget.getStatus();
				data[1] = widget.getLimit();
				data[2] = widget.getOffset();
				data[3] = widget.getExtent();
			}
			return addObject(data);
		}
		case 1156:
			((TextBox)getObject(args[0])).draw((Graphics)getObject(args[1]), args[2], args[3], args[4], args[5]);
			return 0;
		case 1157:
			((TextBox)getObject(args[0])).update();
			return 0;
		case 1158:
			return addObject(new ChatPanel());
		case 1159: {
			ChatPanel screen = (ChatPanel)getObject(args[0]);
			if (screen != null)
				return screen.getSelection();
			return 0;
		}
		case 1160:
			((ChatPanel)getObject(args[0])).addList((String)getObject(args[1]), getStringArray(args[2]), (int[])getObject(args[3]), null);
			return 0;
		// Returns a copy, so changes the script makes to it do not reach BattleUi.settings
		// until written back with 1174.
		case 1173: {
			int length = BattleUi.settings.length;
			byte[] copy = new byte[length];
			for (int i = 0; i < length; i++)
				copy[i] = BattleUi.settings[i];
			return addObject(copy);
		}
		// Values 0 and 1 are copied as given; any other value becomes 0, except at indices 15 and
		// 16, where it becomes 1. Example: 7 at index 15 is stored as 1.
		case 1174: {
			byte[] values = (byte[])getObject(args[0]);
			for (int i = 0; i < values.length; i++) {
				if (values[i] >= 0 && values[i] < 2)
					BattleUi.settings[i] = values[i];
				else if (i != 15 && i != 16)
					BattleUi.settings[i] = 0;
				else
					BattleUi.settings[i] = 1;
			}
			return 0;
		}
		// Counts of members and applicants in a two-element array.
		case 1175: {
			int[] counts = new int[2];
			counts[0] = Game.slotList.activeItems.size();
			counts[1] = Game.slotList.inactiveItems.size();
			return addObject(counts);
		}
		// 1 when the team leader's faction differs from the player's; when the leader is the
		// player, the active actor's faction is compared instead. 0 with no members.
		case 1176: {
			int differs = 0;
			if (Game.slotList.activeItems.size() > 0) {
				if (((GameActor)Game.slotList.activeItems.elementAt(0)).id == Game.player.id) {
					if (((Person)Game.slotList.current).faction != Game.player.faction)
						differs = 1;
				} else if (((Person)Game.slotList.activeItems.elementAt(0)).faction != Game.player.faction) {
					differs = 1;
				}
			}
			return differs != 0 ? 1 : 0;
		}
		// values[0] is the player's rank and values[1] the leader's mood, taken from the active
		// actor when the leader is the player; values[1] stays 0 with no members.
		case 1177: {
			int[] values = new int[2];
			values[0] = Game.player.stance2;
			if (Game.slotList.activeItems.size() > 0) {
				if (((GameActor)Game.slotList.activeItems.elementAt(0)).id == Game.player.id)
					values[1] = ((Person)Game.slotList.current).flag;
				else
					values[1] = ((Person)Game.slotList.activeItems.elementAt(0)).flag;
			}
			return addObject(values);
		}
		case 1178:
			return Game.slotList.hasCurrent() ? 1 : 0;
		case 1179:
			if (Game.slotList.activeItems.size() > 0)
				return ((GameActor)Game.slotList.activeItems.elementAt(0)).id;
			return -1;
		default:
			return callWidget(funcid, args);
		}
	}

	/**
	 * Handles native numbers from 1280: marriage, mount and companion panels, layout, input forms,
	 * actor lists and money bars. Unknown numbers go on to callSettings.
	 */
	public int callWidget(short funcid, int[] args)
	{
		switch(funcid)
		{
		case 1280:
			return Game.player.marriage != null ? 1 : 0;
		case 1281:
			return addObject(new MountPanel());
		// Finds the trigger whose id is args[0] and removes the entry keyed by its slot; nothing
		// happens when no id matches.
		case 1282: {
			Enumeration keys = Game.player.triggers.keys();
			byte slot = -1;
			while (keys.hasMoreElements()) {
				EquipInfo info = (EquipInfo)Game.player.triggers.get(keys.nextElement());
				if (info.id == args[0]) {
					slot = info.slot;
					break;
				}
			}
			if (slot != -1)
				Game.player.triggers.remove(new Byte(slot));
			break;
		}
		case 1283:
			return addObject(new CompanionPanel());
		case 1284:
			return ((MountPanel)getObject(args[0])).getSelectedRiderId();
		case 1285:
			return ((PetMenuScreen)getObject(args[0])).getSelectedPetId();
		case 1286:
			return ((PetMenuScreen)getObject(args[0])).getTab();
		case 1287:
			return addObject(new PetMenuScreen());
		case 1288:
			PetMenuScreen.viewMode = args[0];
			break;
		case 1289:
		case 1299:
		case 1319:
		case 1320:
		case 1326:
		case 1364:
		case 1365:
		case 1366:
		case 1367:
			break;
		case 1296:
			if (args[0] == -1) {
				Game.player.setBody((MapLayer) null);
				break;
			}
			Game.player.setBody(Game.player.findNpc(args[0]));
			break;
		case 1297:
			if (Game.player.getBody() != null)
				return Game.player.getBody().id;
			return -1;
		case 1298:
			return addObject(((PetMenuScreen)getObject(args[0])).getSkillDef());
		case 1300:
			return ((MountPanel)getObject(args[0])).getCurrentRiderId();
		case 1301:
			((MountPanel)getObject(args[0])).setMountId((byte)args[1]);
			break;
		// Number of entries for the key in args[0].
		case 1312:
			return Game.player.getNpcsByMap(args[0]).length;
		case 1313: {
			boolean engaged = false;
			if (Game.player.marriage != null)
				engaged = Game.player.marriage.isActive();
			return engaged ? 1 : 0;
		}
		case 1314:
			return Game.player.marriage.getRank();
		case 1315:
			return addObject(ItemScreen.slots);
		case 1316:
			BaseWidget.drawSectionBox((Graphics)getObject(args[0]), args[1], args[2], args[3], args[4]);
			break;
		// A random entry from UiHelper.tips.
		case 1317: {
			int length = UiHelper.tips.length;
			return addObject(UiHelper.tips[UiHelper.randomRange(0, length)]);
		}
		case 1318:
			return UiHelper.lastFrame;
		case 1321:
			((Menu)getObject(args[0])).setItems((String)getObject(args[1]), getStringArray(args[2]), (int[])getObject(args[3]));
			break;
		case 1322:
			return UiHelper.sameSection((String)getObject(args[0]), (String)getObject(args[1])) ? 1 : 0;
		case 1323:
			return addObject(AppState.serverUrl);
		case 1324: {
			CreateRoleScreen screen = (CreateRoleScreen)getObject(args[0]);
			if (screen != null)
				return addObject(screen.getSelectedRole());
			break;
		}
		case 1325:
			return addObject(((CreateRoleScreen)getObject(args[0])).getNameInput());
		case 1327: {
			PlayerInfoScreen view = (PlayerInfoScreen)getObject(args[0]);
			if (view != null)
				return view.getTag();
			return -1;
		}
		case 1328:
			return addObject(((PlayerInfoScreen)getObject(args[0])).getSelectedItem());
		case 1329:
			((Event)getObject(args[0])).finishLayout();
			break;
		case 1330:
			Event.setFocus((Component)getObject(args[0]));
			break;
		case 1331:
			((Event)getObject(args[0])).setRowCount(args[1]);
			break;
		case 1332:
			((Event)getObject(args[0])).setRowSize(args[1], args[2]);
			break;
		case 1333:
			((Event)getObject(args[0])).setCell((Component)getObject(args[1]), args[2], args[3]);
			break;
		case 1334: {
			String txt = String.valueOf(args[0]);
			// Width of a number with room for separators: text width plus 13 per pair of
			// characters, at most 3 pairs. Example: 1234 gives 2 pairs, so 26 is added.
			int groups = txt.length() + 1 >> 1;
			if (groups > 3)
				groups = 3;
			return UiHelper.stringWidth(txt) + groups * 13;
		}
		case 1335: {
			// Shows the validator's form on the display immediately and returns its handle.
			InputValidator iv = new InputValidator((String)getObject(args[0]), (String)getObject(args[1]), (String)getObject(args[2]), args[3], args[4], args[5] == 1);
			GameScreen.display.setCurrent(iv.getForm());
			return addObject(iv);
		}
		case 1336: {
			InputValidator iv = (InputValidator)getObject(args[0]);
			if (iv != null)
				return addObject(iv.getValue());
			return addObject("");
		}
		case 1337:
			((InputValidator)getObject(args[0])).setValue((String)getObject(args[1]));
			break;
		// Adds a new text field to the form and returns the field's handle.
		case 1338: {
			FormValidator form = (FormValidator)getObject(args[0]);
			TextInputField field = new TextInputField((String)getObject(args[1]), (String)getObject(args[2]), args[3], args[4]);
			form.addField(field);
			return addObject(field);
		}
		case 1339:
			return addObject(new FormValidator((String)getObject(args[0]), args[1] == 1));
		case 1340:
			return addObject(((TextInputField)getObject(args[0])).getText());
		case 1341:
			((TextInputField)getObject(args[0])).setText((String)getObject(args[1]));
			break;
		case 1342:
			((FormValidator)getObject(args[0])).show();
			break;
		case 1343: {
			Event panel = (Panel)getObject(args[0]);
			EditableItem item = new EditableItem((String)getObject(args[2]), (String)getObject(args[3]), args[4], args[5], args[10], args[11]);
			((Component) item).text = (String)getObject(args[1]);
			item.setBounds(args[6], args[7], args[8], args[9]);
			item.layout();
			panel.addChild(item);
			return addObject(item);
		}
		case 1344:
			((EditableItem)getObject(args[0])).addOption((String)getObject(args[1]), null);
			break;
		case 1345:
			return OptionDialog.isEnabled ? 1 : 0;
		case 1346:
			OptionDialog.isEnabled = args[0] == 1;
			break;
		case 1347:
			((Graphics)getObject(args[0])).drawLine(args[1], args[2], args[3], args[4]);
			break;
		// -1 when there is no pending target.
		case 1348:
			if (Game.player.pendingTarget == null)
				return -1;
			return Game.player.pendingTarget.id;
		case 1349:
			if (Game.player.pendingTarget != null)
				return addObject(((GameActor)Game.player.pendingTarget).name);
			break;
		case 1350:
			return ((ItemInfo)getObject(args[0])).extraKind;
		case 1351: {
			Graphics g = (Graphics)getObject(args[0]);
			UiHelper.uiMainSprite.drawFrameAnchored(g, 4, args[1] - 10, args[2] - 3, 0, 20);
			UiHelper.drawText(new StringBuffer().append(args[3]).append("/").append(args[4]).toString(), g, args[1] + 5, args[2], 20, -1);
			UiHelper.uiMainSprite.drawFrameAnchored(g, 5, args[1] + 30, args[2] - 3, 0, 20);
			break;
		}
		case 1352:
			((MenuScreen)getObject(args[0])).refresh();
			break;
		case 1353:
			Game.player.moveTo(true, (short)args[0], (short)args[1], (short)args[2]);
			break;
		case 1360: {
			Object[] slots = (Object[])getObject(args[0]);
			String[] labels = new String[slots.length];
			for (int i = 0; i < slots.length; i++)
				labels[i] = ((SlotInfo)slots[i]).label;
			return addObject(labels);
		}
		// Keeps destinations the player can reach whose flags lack bit 4, and turns each into a
		// SlotInfo with its name and coordinates.
		case 1361: {
			Vector vector = new Vector();
			if (BattleUi.monsters != null) {
				for (int i = 0; i < BattleUi.monsters.length; i++) {
					if (Game.player.canInteractWith(BattleUi.monsters[i]) && (((Monster)BattleUi.monsters[i]).flags & 4) == 0)
						vector.addElement(BattleUi.monsters[i]);
				}
			}
			int size = vector.size();
			SlotInfo[] slots = new SlotInfo[size];
			for (int i = 0; i < size; i++) {
				SlotInfo slot = new SlotInfo(this);
				slot.label = ((Monster)vector.elementAt(i)).name;
				slot.x = (short)(((Monster)vector.elementAt(i)).posX >> 4);
				slot.y = (short)(((Monster)vector.elementAt(i)).posY >> 4);
				slots[i] = slot;
			}
			return addObject(slots);
		}
		// Moves within the player's current map slot to the slot's coordinates.
		case 1362: {
			SlotInfo slot = (SlotInfo)getObject(args[0]);
			Game.player.moveTo(true, Game.player.mapId, slot.x, slot.y);
			break;
		}
		case 1363:
			if (args[0] > 0) {
				BattleManager.autoBattle = true;
				break;
			}
			BattleManager.autoBattle = false;
			break;
		case 1368: {
			Event panel = (Event)getObject(args[0]);
			String title = (String)getObject(args[1]);
			SyncListener listener = new SyncListener(title, (Vector)getObject(args[2]), args[3]);
			listener.setBounds(args[4], args[5], args[6], args[7]);
			listener.recalcLayout();
			panel.addChild(listener);
			return addObject(listener);
		}
		// 1369 and 1376 return the live actor vectors, not copies, so later changes to them are
		// visible through the handles.
		case 1369:
			return addObject(GameActor.allActors);
		case 1376:
			return addObject(GameActor.pendingActors);
		case 1377:
			GameActor.allActors.removeElementAt(args[0]);
			break;
		case 1378:
			GameActor.pendingActors.removeAllElements();
			break;
		// A stall good: its place in the stall (28/93 names it) and the count on sale.
		case 1379: {
			ItemInfo good = (ItemInfo)getObject(args[0]);
			good.sellPos = GameActor.allActors.size();
			good.equipPos = good.kind;
			GameActor.allActors.addElement(good);
			break;
		}
		case 1380:
			if (args[0] >= 0 && args[0] < GameActor.allActors.size()) {
				ItemInfo item = (ItemInfo)GameActor.allActors.elementAt(args[0]);
				if (item != null)
					return addObject(item);
				break;
			}
			return 0;
		case 1381:
			if (args[0] >= 0 && args[0] < GameActor.pendingActors.size()) {
				ItemInfo item = (ItemInfo)GameActor.pendingActors.elementAt(args[0]);
				if (item != null)
					return addObject(item);
				break;
			}
			return 0;
		case 1382:
			((SyncListener)getObject(args[0])).lockItem(args[1]);
			break;
		case 1383:
			((SyncListener)getObject(args[0])).unlockItem(args[1]);
			break;
		case 1384:
			return ((SyncListener)getObject(args[0])).isLocked(args[1]) ? 1 : 0;
		case 1385:
			GameActor.allActors.removeAllElements();
			break;
		case 1392:
			((ItemInfo)getObject(args[0])).kind = (byte)args[1];
			break;
		case 1393:
			return addObject(new ItemInfo((ItemInfo)getObject(args[0])));
		case 1394: {
			FormValidator form = (FormValidator)getObject(args[0]);
			ChoiceGroup group = new ChoiceGroup((String)getObject(args[1]), args[2], getStringArray(args[3]), (Image[])getObject(args[4]));
			form.addItem(group);
			return addObject(group);
		}
		case 1395:
			return ((ItemInfo)getObject(args[0])).kind;
		// Money bar spanning screenWidth - 40, split into halves. On a 240-pixel screen the bar is
		// 200 wide, and the second icon sits at x + 105 with its text at x + 120.
		case 1396: {
			Graphics g = (Graphics)getObject(args[0]);
			BaseWidget.drawFilledFrame(g, args[1], args[2], GameScreen.screenWidth - 40, AppState.fontHeight + 5, 4795695, 11107679);
			UiHelper.uiMainSprite.drawFrame(g, 41, args[1] + 5, args[2] + 5);
			UiHelper.drawOutlinedStringDefault(g, GameRole.formatMoney(Game.player.exp), args[1] + 20, args[2] + 3, -1, 0, 20);
			UiHelper.uiMainSprite.drawFrame(g, 9, args[1] + (GameScreen.screenWidth - 40 >> 1) + 5, args[2] + 6);
			UiHelper.drawOutlinedStringDefault(g, GameRole.formatMoney(Game.player.gold), args[1] + (GameScreen.screenWidth - 40 >> 1) + 20, args[2] + 3, -1, 0, 20);
			break;
		}
		// Same layout as 1396, but shows the two given prices, each followed by a fixed suffix.
		case 1397: {
			Graphics g = (Graphics)getObject(args[0]);
			BaseWidget.drawFilledFrame(g, args[1], args[2], GameScreen.screenWidth - 40, AppState.fontHeight + 5, 4795695, 11107679);
			UiHelper.uiMainSprite.drawFrame(g, 41, args[1] + 5, args[2] + 5);
			UiHelper.drawOutlinedStringDefault(g, new StringBuffer().append(GameRole.formatMoney(args[3])).append(" (\u5355\u4ef7)").toString(),
					args[1] + 20, args[2] + 3, -1, 0, 20);
			UiHelper.uiMainSprite.drawFrame(g, 9, args[1] + (GameScreen.screenWidth - 40 >> 1) + 5, args[2] + 6);
			UiHelper.drawOutlinedStringDefault(g, new StringBuffer().append(GameRole.formatMoney(args[4])).append(" (\u5355\u4ef7)").toString(),
					args[1] + (GameScreen.screenWidth - 40 >> 1) + 20, args[2] + 3, -1, 0, 20);
			break;
		}
		case 1398:
			return ((ChoiceGroup)getObject(args[0])).getSelectedIndex();
		case 1399:
			Game.player.autoAccept = args[0] == 1;
			break;
		case 1400:
			return Game.player.autoAccept ? 1 : 0;
		case 1401:
			((SyncListener)getObject(args[0])).setItems((Vector)getObject(args[1]));
			break;
		default:
			return callSettings(funcid, args);
		}
		return 0;
	}

	/**
	 * Handles native numbers from 1408: item fields, toggle buttons, tab bars, notices, sprites,
	 * the team list and options. Unknown numbers return 0.
	 */
	public int callSettings(short funcid, int[] args)
	{
		switch(funcid)
		{
		case 1408:
			((ItemInfo)getObject(args[0])).starLevel = args[1];
			break;
		case 1409:
			((ItemInfo)getObject(args[0])).refineLevel = args[1];
			break;
		case 1410:
			((ItemInfo)getObject(args[0])).slotFlag = (byte)args[1];
			break;
		case 1411:
			((ItemInfo)getObject(args[0])).expireTime = args[1];
			break;
		case 1412:
			return ((ItemInfo)getObject(args[0])).starLevel;
		case 1413:
			return ((ItemInfo)getObject(args[0])).refineLevel;
		case 1414:
			return ((ItemInfo)getObject(args[0])).slotFlag;
		case 1415:
			return ((ItemInfo)getObject(args[0])).expireTime;
		case 1416:
			return ((ItemInfo)getObject(args[0])).bindFlag == 1 ? 1 : 0;
		// 0 with no pending target; otherwise 1 when its flag bit 4 is set.
		case 1417:
			if (Game.player.pendingTarget == null)
				return 0;
			return (Game.player.pendingTarget.flags & 4) != 0 ? 1 : 0;
		// Sets a new Person that carries only the actor id as the pending target.
		case 1424:
			Game.player.pendingTarget = new Person();
			Game.player.pendingTarget.id = args[0];
			break;
		case 1425:
			return GameActor.allActors.size();
		// 1 only when flag bit 2 is set and the item is not bound.
		case 1426: {
			ItemInfo item = (ItemInfo)getObject(args[0]);
			if ((item.flags & 2) != 0) {
				if (item.bindFlag == 0)
					return 1;
				return 0;
			}
			return 0;
		}
		case 1427:
			return ((ItemInfo)getObject(args[0])).gemCount;
		case 1428:
			((ToggleButton)getObject(args[0])).setText((String)getObject(args[1]));
			break;
		case 1429:
			return addObject(((ToggleButton)getObject(args[0])).getText());
		case 1430:
			((ToggleButton)getObject(args[0])).setEnabled(args[1] == 1);
			break;
		case 1431:
			return ((GridMenu)getObject(args[0])).takeSelection();
		// A tab bar bound to a paged text.
		case 1432: {
			String[] tabs = getStringArray(args[0]);
			PagedText text = (PagedText)getObject(args[1]);
			return addObject(new GridMenu(text, tabs));
		}
		case 1433:
			return addObject(new GridMenu(getStringArray(args[0])));
		case 1536:
			((GridMenu)getObject(args[0])).setHelpText((String)getObject(args[1]));
			break;
		case 1537:
			((GridMenu)getObject(args[0])).setLabels(getStringArray(args[1]));
			break;
		// args[2] of 1 disables the item; otherwise it is enabled again.
		case 1538: {
			GridMenu tabBar = (GridMenu)getObject(args[0]);
			if (args[2] == 1) {
				tabBar.disableItem(args[1]);
				break;
			}
			tabBar.enableItem(args[1]);
			break;
		}
		// Fixed table: groups 0 and 1 give the same answers, 1 for kinds 2, 3, 5 and 7 and for
		// kind 0 with variant 1, otherwise 0; any other group gives 0.
		case 1539: {
			int group = args[0];
			int kind = args[1];
			int variant = args[2];
			if (group == 0 && kind == 0 && variant == 0)
				return 0;
			if (group == 0 && kind == 0 && variant == 1)
				return 1;
			if (group == 0 && kind == 2)
				return 1;
			if (group == 0 && kind == 1)
				return 0;
			if (group == 0 && kind == 7)
				return 1;
			if (group == 0 && kind == 8)
				return 0;
			if (group == 0 && kind == 6)
				return 0;
			if (group == 0 && kind == 3)
				return 1;
			if (group == 0 && kind == 4)
				return 0;
			if (group == 0 && kind == 5)
				return 1;
			if (group == 1 && kind == 0 && variant == 0)
				return 0;
			if (group == 1 && kind == 0 && variant == 1)
				return 1;
			if (group == 1 && kind == 2)
				return 1;
			if (group == 1 && kind == 1)
				return 0;
			if (group == 1 && kind == 7)
				return 1;
			if (group == 1 && kind == 8)
				return 0;
			if (group == 1 && kind == 6)
				return 0;
			if (group == 1 && kind == 3)
				return 1;
			if (group == 1 && kind == 4)
				return 0;
			if (group == 1 && kind == 5)
				return 1;
			return 0;
		}
		case 1540: {
			Graphics g = (Graphics)getObject(args[0]);
			// Bob over 8 ticks: 0 to 4, then 2, 1 and 0 for ticks 5 to 7.
			int bob = (int)(GameScreen.tickCount % 8L);
			if (bob > 4)
				bob = 7 - bob;
			UiHelper.uiMainSprite.drawFrame(g, 27, args[1], args[2] + bob);
			break;
		}
		case 1541:
			if (GameRole.skillReady[3])
				return 1;
			return 0;
		case 1542:
			GameScreen.overlay.show((String)getObject(args[0]), args[1], args[3]);
			break;
		case 1543:
			GameScreen.overlay.finish();
			break;
		case 1544:
			Game.player.findNpc(args[0]).title = (String)getObject(args[1]);
			break;
		// The name width follows the display name when it is set and non-empty, and the role name
		// otherwise.
		case 1545:
			Game.player.stallName = (String)getObject(args[0]);
			if (Game.player.stallName != null && !"".equals(Game.player.stallName)) {
				Game.player.nameWidth = AppState.font.stringWidth(Game.player.stallName);
				break;
			}
			Game.player.nameWidth = AppState.font.stringWidth(Game.player.name);
			break;
		case 1552:
			return ((PetMenuScreen)getObject(args[0])).isReady() ? 1 : 0;
		case 1553: {
			Sprite sprite = (Sprite)getObject(args[0]);
			if (sprite != null) {
				sprite.loop = args[2] == 1;
				sprite.setAnimation(args[1]);
			}
			break;
		}
		// Advances the sprite; a finished one-shot sequence returns to looping sequence 0.
		case 1554: {
			Sprite sprite = (Sprite)getObject(args[0]);
			if (sprite != null) {
				sprite.update();
				if (sprite.finished) {
					sprite.setAnimation(0);
					sprite.loop = true;
					sprite.finished = false;
				}
			}
			break;
		}
		case 1555:
			BaseWidget.drawLabeledBox((Graphics)getObject(args[0]), (String)getObject(args[1]), args[2], args[3], args[4], args[5], args[6], args[7], args[8]);
			break;
		// Builds a team list from the leader, members and applicants other than the player's own
		// state, with a fixed title, and shows it.
		case 1560: {
			Vector vector = new Vector();
			if (Game.slotList.hasCurrent() && Game.slotList.current != Game.player)
				vector.addElement(Game.slotList.current);
			Vector members = Game.slotList.activeItems;
			for (int i = 0; i < members.size(); i++) {
				if (members.elementAt(i) != Game.player)
					vector.addElement(members.elementAt(i));
			}
			Vector applicants = Game.slotList.inactiveItems;
			for (int i = 0; i < applicants.size(); i++) {
				if (applicants.elementAt(i) != Game.player)
					vector.addElement(applicants.elementAt(i));
			}
			BattleUi.popupBanner = new PlayerSelectMenu("\u961f\u53cb", vector);
			BattleUi.popupBanner.setPacketMode(true);
			break;
		}
		case 1561: {
			MapLayer npc = Game.player.findNpc(args[0]);
			if (npc != null)
				return npc.moveFlag;
			break;
		}
		case 1568:
			return AppState.baseOffset;
		// Stops media only for argument 0; other values do nothing.
		case 1569:
			if (args[0] == 0)
				GameScreen.scene.onExit();
			break;
		case 1570:
			return GlobalState.running ? 1 : 0;
		case 1571:
			return addObject(GlobalState.labels);
		case 1572:
			AppState.autoLogin = args[0] == 1;
			break;
		case 1573:
			GlobalState.title = (String)getObject(args[0]);
			break;
		case 1575:
			return GlobalState.debug ? 1 : 0;
		case 1576:
			GlobalState.debug = args[0] == 1;
			break;
		case 1577:
			return AppState.rememberFlag ? 1 : 0;
		case 1584:
			AppState.keepFlag = args[0] == 1;
			break;
		case 1585:
			return GlobalState.paused ? 1 : 0;
		case 1586:
			GlobalState.paused = args[0] == 1;
			break;
		case 1587:
			AppState.rememberFlag = args[0] == 1;
			break;
		case 1588:
			GlobalState.timeout = args[0];
			break;
		case 1589:
			GameScreen.scene.onInit();
			break;
		case 1590:
			GlobalState.running = args[0] == 1;
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Vibrates for 1000 ms at level 50; any exception is swallowed, so a device without vibration
	 * carries on.
	 */
	protected void vibrate() {
		try {
			DeviceControl.startVibra(50, 1000L);
		} catch (Exception e) {}
	}

	/**
	 * Outline of radius r: the arc's box is 2r square around the centre, so r 5 at (20, 20) spans
	 * 15 to 25.
	 */
	protected void drawCircle(Graphics g, int x, int y, int r) {
		g.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
	}

	protected void drawText(Graphics g, String text, int x, int y, int anchor) {
		UiHelper.drawTextLine(g, text, x, y, anchor);
	}

	// a height or width of 1 draws a single line instead of a rectangle
	protected void drawBox(Graphics g, int x, int y, int w, int h) {
		if (h == 1) {
			g.drawLine(x, y, x + w, y);
		} else if (w == 1) {
			g.drawLine(x, y, x, y + h);
		} else {
			g.drawRect(x, y, w, h);
		}
	}

	protected void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	protected int lengthOf(Object obj) {
		if (obj instanceof boolean[])
			return ((boolean[])obj).length;
		if (obj instanceof byte[])
			return ((byte[])obj).length;
		if (obj instanceof short[])
			return ((short[])obj).length;
		if (obj instanceof int[])
			return ((int[])obj).length;
		if (obj instanceof Object[])
			return ((Object[])obj).length;
		return 1;
	}

	/**
	 * Non-zero mode reads raw bytes; zero goes through GameScreen.loadResource.
	 */
	protected byte[] loadResource(String name, int mode) {
		if (mode != 0)
			return GameScreen.loadData(name, false);
		return GameScreen.loadResource(name, false, false);
	}

	/**
	 * One id per entry of the filtered list: EquipInfo.id for filter 900, ItemInfo.idHigh
	 * otherwise; null when selectList gives null.
	 */
	protected int[] listItemIds(int filter) {
		Vector vector = selectList(filter);
		if (vector == null)
			return null;
		int[] ids = new int[vector.size()];
		int size = vector.size();
		for (int i = 0; i < size; i++) {
			if (filter == 900)
				ids[i] = ((EquipInfo)vector.elementAt(i)).id;
			else
				ids[i] = ((ItemInfo)vector.elementAt(i)).idHigh;
		}
		return ids;
	}

	/**
	 * Parallel to listItemIds: EquipInfo.kind for filter 900, ItemInfo.quality otherwise.
	 */
	protected byte[] listItemKinds(int filter) {
		Vector vector = selectList(filter);
		if (vector == null)
			return null;
		byte[] kinds = new byte[vector.size()];
		int size = vector.size();
		for (int i = 0; i < size; i++) {
			if (filter == 900)
				kinds[i] = ((EquipInfo)vector.elementAt(i)).kind;
			else
				kinds[i] = ((ItemInfo)vector.elementAt(i)).quality;
		}
		return kinds;
	}

	// filter: 0 skills, 500 items, 600/700 trade lists, 800/550/555 skills of one quality,
	// 900 equipment, above 1000 a flag mask, other positive values a type mask, negative values a quality
	protected Vector selectList(int filter) {
		// Filters 0, 500, 600 and 700 return the source vector itself. Filters 800, 550 and 555
		// rebuild a shared vector on the game state, so a list returned earlier changes on the
		// next call; with no skills they return skillSlots.
		Vector list;
		if (filter == 0) {
			list = Game.player.skillSlots;
		} else if (filter == 500) {
			list = Game.player.itemSlots;
		} else if (filter == 600) {
			list = ItemLists.slotsA;
		} else if (filter == 700) {
			list = ItemLists.slotsB;
		} else if (filter == 800) {
			Game.player.items.removeAllElements();
			if (Game.player.skillSlots.size() == 0) {
				list = Game.player.skillSlots;
			} else {
				int size = Game.player.skillSlots.size();
				for (int i = 0; i < size; i++) {
					ItemInfo item = (ItemInfo)Game.player.skillSlots.elementAt(i);
					if (item.quality == 0)
						Game.player.items.addElement(item);
				}
				list = Game.player.items;
			}
		} else if (filter == 900) {
			Game.player.equips.removeAllElements();
			Enumeration keys = Game.player.triggers.keys();
			while (keys.hasMoreElements())
				Game.player.equips.addElement(Game.player.triggers.get(keys.nextElement()));
			list = Game.player.equips;
		} else if (filter == 550) {
			Game.player.kind12Items.removeAllElements();
			if (Game.player.skillSlots.size() == 0) {
				list = Game.player.skillSlots;
			} else {
				int size = Game.player.skillSlots.size();
				for (int i = 0; i < size; i++) {
					ItemInfo item = (ItemInfo)Game.player.skillSlots.elementAt(i);
					if (item.quality == 12)
						Game.player.kind12Items.addElement(item);
				}
				list = Game.player.kind12Items;
			}
		} else if (filter == 555) {
			Game.player.kind18Items.removeAllElements();
			if (Game.player.skillSlots.size() == 0) {
				list = Game.player.skillSlots;
			} else {
				int size = Game.player.skillSlots.size();
				for (int i = 0; i < size; i++) {
					ItemInfo item = (ItemInfo)Game.player.skillSlots.elementAt(i);
					if (item.quality == 18)
						Game.player.kind18Items.addElement(item);
				}
				list = Game.player.kind18Items;
			}
		} else {
			list = new Vector();
			int size = Game.player.skillSlots.size();
			for (int i = 0; i < size; i++) {
				ItemInfo item = (ItemInfo)Game.player.skillSlots.elementAt(i);
				// Example: 1004 keeps entries with flag bit 4, 6 keeps entries whose typeMask & 6
				// is non-zero, and -12 keeps quality 12.
				if (filter > 1000) {
					if ((item.flags & filter - 1000) != 0)
						list.addElement(item);
				} else if (filter > 0) {
					if ((item.extraFlags & filter) != 0)
						list.addElement(item);
				} else if (item.quality == -filter) {
					list.addElement(item);
				}
			}
		}
		return list;
	}

	// Same filters as selectList, but returns the positions within the source list.
	protected short[] listItemIndices(int filter) {
		// Positions refer to skillSlots for the filtered cases; filters 800, 550 and 555 also
		// rebuild the same shared vectors that selectList does.
		int size = Game.player.skillSlots.size();
		int size1 = Game.player.itemSlots.size();
		short[] indices;
		if (filter == 0) {
			indices = new short[size];
			for (int i = 0; i < size; i++)
				indices[i] = (short)i;
		} else if (filter == 500) {
			indices = new short[size1];
			for (int i = 0; i < size1; i++)
				indices[i] = (short)i;
		} else if (filter == 600) {
			indices = new short[ItemLists.slotsA.size()];
			for (int i = 0; i < indices.length; i++)
				indices[i] = (short)i;
		} else if (filter == 700) {
			indices = new short[ItemLists.slotsB.size()];
			for (int i = 0; i < indices.length; i++)
				indices[i] = (short)i;
		} else if (filter == 800) {
			Game.player.items.removeAllElements();
			if (Game.player.skillSlots.size() == 0) {
				indices = new short[0];
			} else {
				Vector vector = new Vector();
				for (int i = 0; i < size; i++) {
					ItemInfo item = (ItemInfo)Game.player.skillSlots.elementAt(i);
					if (item.quality == 0) {
						Game.player.items.addElement(item);
						vector.addElement(new Integer(i));
					}
				}
				indices = new short[vector.size()];
				for (int i = 0; i < vector.size(); i++)
					indices[i] = (short)((Integer)vector.elementAt(i)).intValue();
			}
		} else if (filter == 900) {
			Game.player.equips.removeAllElements();
			Enumeration keys = Game.player.triggers.keys();
			while (keys.hasMoreElements())
				Game.player.equips.addElement(Game.player.triggers.get(keys.nextElement()));
			Vector equipList = Game.player.equips;
			indices = new short[equipList.size()];
			// Equipment entries have no position in skillSlots, so each one gets -1.
			for (int i = 0; i < equipList.size(); i++)
				indices[i] = -1;
		} else if (filter == 550) {
			Game.player.kind12Items.removeAllElements();
			if (Game.player.skillSlots.size() == 0) {
				indices = new short[0];
			} else {
				Vector vector = new Vector();
				for (int i = 0; i < size; i++) {
					ItemInfo item = (ItemInfo)Game.player.skillSlots.elementAt(i);
					if (item.quality == 12) {
						Game.player.kind12Items.addElement(item);
						vector.addElement(new Integer(i));
					}
				}
				indices = new short[vector.size()];
				for (int i = 0; i < vector.size(); i++)
					indices[i] = (short)((Integer)vector.elementAt(i)).intValue();
			}
		} else if (filter == 555) {
			Game.player.kind18Items.removeAllElements();
			if (Game.player.skillSlots.size() == 0) {
				indices = new short[0];
			} else {
				Vector vector = new Vector();
				for (int i = 0; i < size; i++) {
					ItemInfo item = (ItemInfo)Game.player.skillSlots.elementAt(i);
					if (item.quality == 18) {
						Game.player.kind18Items.addElement(item);
						vector.addElement(new Integer(i));
					}
				}
				indices = new short[vector.size()];
				for (int i = 0; i < vector.size(); i++)
					indices[i] = (short)((Integer)vector.elementAt(i)).intValue();
			}
		} else {
			Vector vector = new Vector();
			for (int i = 0; i < size; i++) {
				ItemInfo item = (ItemInfo)Game.player.skillSlots.elementAt(i);
				if (filter > 1000) {
					if ((item.flags & filter - 1000) != 0)
						vector.addElement(new Integer(i));
				} else if (filter > 0) {
					if ((item.extraFlags & filter) != 0)
						vector.addElement(new Integer(i));
				} else if (item.quality == -filter) {
					vector.addElement(new Integer(i));
				}
			}
			indices = new short[vector.size()];
			for (int i = 0; i < vector.size(); i++)
				indices[i] = (short)((Integer)vector.elementAt(i)).intValue();
		}
		return indices;
	}

	/**
	 * Integer elements are treated as handles and resolved through getObject; other elements come
	 * back as stored.
	 */
	public Object elementOf(Vector vector, int index) {
		Object obj = vector.elementAt(index);
		if (obj instanceof Integer)
			return getObject(((Integer)obj).intValue());
		return obj;
	}

	/**
	 * Returns the first record of an existing store, or null when the store is missing, empty or
	 * unreadable; the store is closed on every path.
	 */
	public static byte[] readRecord(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			byte[] data = enumeration.nextRecord();
			enumeration.destroy();
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Two record names also update in-memory settings: one copies the whole array into
	 * BattleUi.settings, the other takes displayQuality from byte 0 and displayQualityExtra
	 * from byte 1 when present. The store is then deleted and recreated with one record; on
	 * failure it is closed and deleted and false returned.
	 */
	public static boolean writeRecord(String name, byte[] data) {
		if (name.equals("CROWN_OTHER_SETTING")) {
			BattleUi.settings = new byte[data.length];
			System.arraycopy(data, 0, BattleUi.settings, 0, data.length);
		}
		if (name.equals("CROWN_DISPLAY_QUANLIT")) {
			BattleUi.displayQuality = data[0];
			if (data.length > 1)
				BattleUi.displayQualityExtra = data[1];
		}
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e1) {}
			}
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception e1) {}
			return false;
		}
	}

	/**
	 * A missing store or any other failure is ignored.
	 */
	public void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The caller's T is inferred as RuntimeException, so the compiler accepts the call, while
		// at run time the original Throwable is thrown unchanged.
		throw (T) thrown;
	}
}
