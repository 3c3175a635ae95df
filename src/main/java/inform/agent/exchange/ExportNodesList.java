/*
 * An ArrayList of exchange nodes with a HashMap from node id to node, so findNode avoids a linear
 * scan. A separate list records every distinct node type ever added. addNode and removeNode keep
 * the list and map in step, but ArrayList methods inherited and called directly bypass the map.
 * rehash rebuilds the map from the list after such changes. Java serialization is blocked in both
 * directions.
 */
package inform.agent.exchange;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Список узлов с быстрым доступом за счет хэша. Список формируется при подготовке к выгрузке записей. В список попадают только узлы, отмеченные для выгрузки
 * непосходственно или как ведомые.
 * 
 */
public class ExportNodesList extends ArrayList<ExchangeNode>
{
	private static final long serialVersionUID = 1L;
	

	/**
	 * Keyed by the boxed id from nodeRecord().getId(). Being transient, it would not survive
	 * serialization, which is refused anyway.
	 */
	private final transient HashMap<Double, ExchangeNode> _hash = new HashMap<Double, ExchangeNode>();
	
	/**
	 * Only grows: removeNode and clear never remove types from it.
	 */
	private ArrayList<Integer> _nodesTypes = new ArrayList<Integer>();//для проверки наличия в списке узлов заданного типа
	
	/**
	 * Returns null when no node with that id was added through addNode or restored by rehash.
	 */
	public ExchangeNode findNode(double nodeId)
	{
		if (_hash.containsKey(nodeId))
		{
			return _hash.get(nodeId);
		}
		else
		{
			return null;
		}
	};	

	private boolean containsType(int nodeType)
	{
		for (int i : _nodesTypes)
		{
			if (i == nodeType)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A node whose id is already present is not added again, but its type is still recorded.
	 */
	public void addNode(ExchangeNode n)
	{
		if (findNode(n.nodeRecord().getId()) == null)
		{
			add(n);
			_hash.put(n.nodeRecord().getId(), n);
		}
		if (!containsType(n.nodeRecord().getType()))
		{
			_nodesTypes.add(n.nodeRecord().getType());
		}
	};
	
	/**
	 * The map entry is dropped by id, but the list entry is removed only if this exact instance
	 * (==) is found. A different object with the same id therefore stays in the list while no
	 * longer being found by findNode.
	 */
	public void removeNode(ExchangeNode n)
	{
		_hash.remove(n.nodeRecord().getId());
		int index = -1;
		for (int i=0; i<size(); i++)
		{
			if (get(i) == n)
			{
				index = i;
				break;
			}
		}
		if (index >= 0)
		{
			remove(index);
		}
	};
	public ExchangeNode getItem(int index)
	{
		return get(index);
	};
	/**
	 * Resets the list and the map but not _nodesTypes.
	 */
	@Override
	public void clear()
	{
		_hash.clear();
		super.clear();
	};
	/**
	 * If the list holds two nodes with the same id, the later one wins in the map.
	 */
	public void rehash()
	{
		_hash.clear();
		for (int i=0; i<size(); i++)
		{
			_hash.put(get(i).nodeRecord().getId(), get(i));
		}
	}
	/**
	 * Equality needs the same elements in order, the same id map and the same type list.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		ExportNodesList that = (ExportNodesList) o;
		return Objects.equals(_hash, that._hash) && Objects.equals(_nodesTypes, that._nodesTypes);
	}
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), _hash, _nodesTypes);
	}
	/**
	 * Any ObjectOutputStream write of this list fails with NotSerializableException, as does
	 * reading it back in readObject below.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		throw new NotSerializableException(String.format("Сериализация объекта %s запрещена", getClass().getName()));
	}

	private void readObject(ObjectInputStream in) throws IOException
	{
		throw new NotSerializableException(String.format("Сериализация объекта %s запрещена", getClass().getName()));
	}
};
