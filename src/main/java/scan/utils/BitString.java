/*
 * Keeps a bit sequence as a string of '0' and '1' characters. It can be built from an int padded
 * with leading zeros, or grown by appending bits. It offers per-bit access, flipping, XOR,
 * counting and conversion back to an int, and picks list items by set bits. A static helper
 * renumbers group labels. Each change replaces the whole string.
 */
package scan.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BitString {	
    private String bits;
	
	public BitString(){
		bits = "";
	}
	
	/**
	 * For dec=5 and nbit=4, "101" gets one leading zero and becomes "0101". StringUtils.repeat
	 * gives "" for a count at or below zero, so a binary form longer than nbit is kept whole, not
	 * truncated.
	 */
	public BitString(int dec, int nbit){
		String tmp = Integer.toBinaryString(dec);
		String padding = StringUtils.repeat("0", nbit - tmp.length());
		this.bits = padding + tmp;
	}
	
	public BitString(BitString bits){
		this.bits = bits.getBits(); } 
			
	public BitString(String bits){
		this.bits = bits;}
	
	public void addBit(boolean b) { if(b) bits = bits + "1"; else bits = bits + "0"; }
	
	public void addBit(int b) { bits = bits + String.valueOf(b); }
	
	public void addBit(char b) { bits = bits + b; }
	
	public String getBits() { return bits; }

	public char getBit(int pos) { return bits.charAt(pos); }
	
	/**
	 * Parses the string in base 2. An empty string, or a value above Integer.MAX_VALUE, throws
	 * NumberFormatException.
	 */
	public Integer toDec(){ return Integer.valueOf(bits, 2); }
	
	public int length() { return bits.length(); }
	
	public void flipbit(int pos){
	    StringBuilder sb = new StringBuilder(bits);
	    if(sb.charAt(pos) == '1') 
	    	sb.setCharAt(pos, '0'); 
	    else sb.setCharAt(pos, '1');
	    bits = sb.toString();}
	
	/**
	 * Keeps the items at the positions of '1' bits, so bits "101" on [a, b, c] gives [a, c]. The
	 * list must be at least as long as the bits.
	 */
	public List filter(List list){
		List new_list = new ArrayList();
        for(int i = 0; i < bits.length(); i++)
            if(bits.charAt(i) == '1') new_list.add(list.get(i));
        return new_list;
	}
	
	public void complement(){ for(int i = 0; i < bits.length(); i++) flipbit(i); }
	
	@Override
	public String toString(){ return bits.toString(); }
	
	/**
	 * Walks this string's length, so other must be at least as long.
	 */
	public BitString xor(BitString other){
		String new_str = "";
		for(int i=0; i<bits.length(); i++){
			if(bits.charAt(i) == other.bits.charAt(i))
				new_str = new_str + "0";
			else new_str = new_str + "1";
		}
		return new BitString(new_str);
	}
	
	/**
	 * Parses each character as a digit and adds it, which counts the '1' bits.
	 */
	public Integer sumBits(){
		Integer sum = 0;
		for(int i=0; i<bits.length();i++)
			sum += Integer.valueOf(bits.substring(i,i+1));
		return sum;	
	}
	
	/**
	 * Renumbers labels 1, 2, ... in order of first appearance and leaves -1 unchanged, so [5, -1,
	 * 2, 5] becomes [1, -1, 2, 1].
	 */
	public static ArrayList<Integer> repairPA(ArrayList<Integer>bit_ary){
		ArrayList<Integer> repaired = new ArrayList();
		HashMap<Integer,Integer> group_map = new HashMap();
		int group_num = 1;
		for (Integer group : bit_ary){
			if (group != -1 && !group_map.containsKey(group)) {
				group_map.put(group, group_num);
				group_num ++;
			}
		}
		for (Integer group : bit_ary){
			repaired.add(group == -1 ? -1 : group_map.get(group));
		}
		return repaired;
	}
}
