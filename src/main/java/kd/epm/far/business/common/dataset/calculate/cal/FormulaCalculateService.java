/*
 * Converts a base formula input into a checked, normalized FormulaCalculateInputDto, and offers
 * helpers that map short dimension codes to full dimension numbers. Content is a comma-separated
 * list of "dim.member" items, where several members are written as {a;b}.
 * createFormulaRunningEntity copies the fields, resolves the cube from the model show number, and
 * then runs checkContent, checkMemberIsExit and sortFormulaParamList in that order. Member
 * checking may rewrite the BP and E entries before sorting. It also sets the ec/dc/pc flag and the
 * org-currency map, which getSqlFilterDims later reads from the same dto.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BCMMember;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaCalculateInputDto;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.other.DmCurrencyUtil;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;
import kd.epm.far.common.common.enums.DimEntityNumEnum;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

public class FormulaCalculateService {
	
	private static final String ORDER = "order";
	
	private static final String GROUP = "group";
	
	protected static final String ORG_RELA_SIGN = "_";

	/**
	 * These process members are substituted when a formula names no BP member or uses the
	 * all-members variable for BP.
	 */
	protected static final List<String> detailoricess = Lists.newArrayList("RAdj", "IRpt");

	/**
	 * This is matched case-sensitively against the currency members collected while checking the
	 * formula.
	 */
	protected static final String DC = "DC";
	
	/**
	 * 传入的插值计算或取数的基本参数，转换为公式执行参数。
	 * @param input sql执行需要的基本参数。
	 * @return FormulaCalculateInputDto
	 */
	public FormulaCalculateInputDto createFormulaRunningEntity(FormulaBaseInputDto input) {
		
		FormulaCalculateInputDto formulaInput = new FormulaCalculateInputDto();
		formulaInput.setUuid(input.getUuid());
		formulaInput.setModelId(input.getModelId());
		formulaInput.setModelShowNumber(input.getModelShowNumber());
		formulaInput.setContent(input.getContent());  //公式内容。
		formulaInput.setGroupList(input.getGroupList());		
		formulaInput.setOrderList(input.getOrderList());	
		formulaInput.setTop(input.getTop());
		formulaInput.setIsAsc(input.getIsAsc());
		formulaInput.setModelType(input.getModelType());
		formulaInput.setComponentId(input.getComponentId());
		formulaInput.setData(input.getData());
		
		// getCube turns any lookup failure into a "cube does not exist" business error, so a bad
		// show number stops the build here.
		String cube =  getCube(input.getModelShowNumber());	//体系。
		formulaInput.setCube(cube);
		
		// cube 的维度编码与数据库列名映射关系。
		Map<String, String> shortNumber2Num = BCMMemberReader.getDimensionShortNumber2NumberMap(cube);
		// The map must be set before checkContent runs, because it is the list of dimension codes
		// that content is validated against.
		formulaInput.setShortNumber2Num(shortNumber2Num);
		// 检查公式数据。
		checkContent(formulaInput);
		// 检查维度成员是否存在。
		checkMemberIsExit(formulaInput);
		// 按维度顺序排序公式参数
		sortFormulaParamList(formulaInput);
		// This is copied only after the checks, so a rejected formula never carries data.
		formulaInput.setDatasetDataVo(input.getDatasetDataVo());
		return formulaInput;
	}
	
	/**
	 * 从公式参数转换成对应的维度以及成员
	 * @param formulaInput
	 * @param shortNumber2Num
	 * @param dimAndMembers
	 * @return
	 */
	public HashMultimap<String, String> getSqlFilterDims(FormulaCalculateInputDto formulaInput,
														 Map<String, String> shortNumber2Num, String dimAndMembers) {
		// 维度编码 -> 成员集合
		HashMultimap<String, String> dim2MembMap = HashMultimap.create();
		//维度成员类似于：BP.RAdj.Budget,C.CNY,S.TAdj.TAdj1; 拆成这个样子：[[BP, RAdj.Budget],[C,CNY],[S,TAdj.TAdj1]]
		String[] arrays = null;
		// For "BP.RAdj.Budget,C.CNY", each item is split at the dimension code, and its members
		// are stored under that dimension's full number. Because the map is a set multimap, a
		// member repeated for the same dimension is kept once. Empty items from stray commas are
		// skipped.
		List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
		String realDimVal = null;
		// 带ec,dc,pc时使用组织币种映射中的币种
		Set<String> currencys=new HashSet<>(16);
		for (String s : dim2MemList) {
			if (StringUtils.isEmpty(s)) {
				continue;
			}
			//dimAndMember:[S,BAdj.BAdj1]
			arrays = DatasetExpressionHelper.splitDimAndMemb(s);
			//realDimVal:BAdj.BAdj1
			realDimVal = getRealDimVal(arrays[1]);
			// 多个成员以;分隔
			String[] realDimValArr = realDimVal.split(";");
			// When ec/dc/pc was used and the currency dimension has a non-empty org-currency map,
			// the written currency members are replaced by every currency found across all map
			// values. currencys accumulates across items.
			MultiKeyMap map=formulaInput.getOrgCurrencymap();
			//通过关键点进行判断是否要进行动态的处理。
			if(formulaInput.getUseEcDcPcStr()==Boolean.TRUE
					  &&"C".equalsIgnoreCase(arrays[0])&&Objects.nonNull(map)&&map.values().size()>0){
				map.values().forEach(p->currencys.addAll((Collection<String>) p));
				realDimValArr=currencys.toArray(new String[0]);

			}
			//遍历加入方法即可。
			for(String realDimValStr:realDimValArr){
				dim2MembMap.put(shortNumber2Num.get(arrays[0]), realDimValStr);
			}
		}
		return dim2MembMap;
	}

	/**
	 * Strips one outer pair of braces, so "{a;b}" becomes "a;b". Any other value is returned
	 * unchanged.
	 */
	private String getRealDimVal(String curDimVal) {
		if (curDimVal.startsWith("{") && curDimVal.endsWith("}")) {
			curDimVal = curDimVal.substring(1, curDimVal.length() - 1);
		}
		return curDimVal;
	}

	/**
	 * Orders items by the dseq of their dimension code. For example, with BP=1 and C=5,
	 * "C.CNY,BP.RAdj" becomes "BP.RAdj,C.CNY". Every code in content must be present in the dseq
	 * map, otherwise unboxing the missing entry throws.
	 */
	private void sortFormulaParamList(FormulaCalculateInputDto formulaInput) {
		// 维度的顺序
		Map<String, Integer> dimOrderMap = getMemberShortNum2Dseq(formulaInput.getCube());
		String dimAndMembers = formulaInput.getContent();
		List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
		// 排序
		dim2MemList.sort((p1, p2) -> {
			String s1 = DatasetExpressionHelper.splitDimAndMemb(p1)[0];
			String s2 = DatasetExpressionHelper.splitDimAndMemb(p2)[0];
			return (dimOrderMap.get(s1) - dimOrderMap.get(s2));
		});
		// 重组
		String newContent = String.join(",", dim2MemList);
		formulaInput.setContent(newContent);
	}
	
	/**
	 * For each item this resolves the DimensionInfo, strips braces and splits members on ";". Each
	 * member is looked up in the cube, and a missing member throws. Found members are cached on
	 * the DimensionInfo and grouped as entity, currency or process for the later BP and E
	 * rewrites.
	 */
	private void checkMemberIsExit(FormulaCalculateInputDto formulaInput) {
		List<DimensionInfo> allDims = new ModelStrategyEx(formulaInput.getModelId(),
				formulaInput.getModelType()).getDim().getDimList();
		// 检查是否存在
		String dimAndMembers = formulaInput.getContent();
		String[] dim2MemArr = dimAndMembers.split(",");
		List<String> entitys=new ArrayList<>(8);
		List<String> currencys=new ArrayList<>(8);
		List<String> processs=new ArrayList<>(8);
		for (String item : dim2MemArr) {
			// 检查取数公式中的维度成员存不存在
			String[] splitArr = DatasetExpressionHelper.splitDimAndMemb(item);
			String dimShortNumber = splitArr[0];	//维度
			DimensionInfo dimensionInfo =
					DimensionUtils.getDimByNumber(allDims, formulaInput.getShortNumber2Num().get(dimShortNumber));
			if(splitArr[1].startsWith("{")&&splitArr[1].endsWith("}")){
				splitArr[1]=splitArr[1].substring(1,splitArr[1].length()-1);
			}
			String[] memSplitArr=splitArr[1].split(";");
			// 币种成员含ec,dc,pc时标记
			if("C".equalsIgnoreCase(dimShortNumber)
					&&Arrays.stream(memSplitArr).anyMatch(s->s.equalsIgnoreCase("ec")||s.equalsIgnoreCase("dc")||s.equalsIgnoreCase("pc"))){
				formulaInput.setUseEcDcPcStr(Boolean.TRUE);
			}
			for(String memItem:memSplitArr){
				// All-member variables are recorded as all columns and are not looked up, so they
				// never reach the entity, currency or process lists.
				if (DatasetSpecialVarHelper.isEqualsAllVar(memItem)) {
					formulaInput.addAllCols(dimShortNumber);
				} else {
					BCMMember member = null;
					// An entity written with a relation prefix is looked up in the entity
					// dimension by the text after the first underscore. For example, "R_ORG1" is
					// looked up as "ORG1", while the full "R_ORG1" is kept in entitys.
					if ("E".equalsIgnoreCase(dimShortNumber) && memItem.contains(ORG_RELA_SIGN)) {//处理组织已经知道是带组织关系类型的
						int index = memItem.indexOf(ORG_RELA_SIGN);
						String orgnumber = memItem.substring(index + 1);
						member = BCMMsServiceHelper.findMemberByNumber(formulaInput.getCube(),
								DimEntityNumEnum.ENTITY.getNumber(), orgnumber);
					} else {
						member = BCMMsServiceHelper.findMemberByNumber(formulaInput.getCube(),
								formulaInput.getShortNumber2Num().get(dimShortNumber), memItem);
					}

					if (Objects.isNull(member)) {
						throw new KDBizException("Member \"" + memItem + "\" not found");
					}
					//上面抛出，下面都是检查过的合法性。
					if("E".equalsIgnoreCase(dimShortNumber)){
						entitys.add(memItem);
					}else if("C".equalsIgnoreCase(dimShortNumber)){
						currencys.add(memItem);
					}else if("BP".equalsIgnoreCase(dimShortNumber)){
						processs.add(memItem);
					}
					// 缓存需要的维度成员
					if (dimensionInfo != null && member != null) {
						// 缓存id和number给后续模型使用
						DimMemberInfo dimMemberInfo = new DimMemberInfo();
						dimMemberInfo.setId(member.getMemberId());
						dimMemberInfo.setNumber(member.getNumber());
						dimMemberInfo.setName(member.getName());
						dimensionInfo.getMembers().add(dimMemberInfo);
					}


				}
			}
			if (dimensionInfo != null) {
				formulaInput.getDimensionInfos().add(dimensionInfo);
			}
		}
		/*
		进程不存在或为allcols时，替换为调整和报告进程。
		*/
		if(processs.size()==0||formulaInput.getMemberinAllCols("BP")){
			processs.addAll(detailoricess);
			changeDimParam(formulaInput,"BP",processs);
		}

		//如果有EC,DC,PC.先构造map
		if(formulaInput.getUseEcDcPcStr()==Boolean.TRUE
				&&!formulaInput.getMemberinAllCols("E")){
			formulaInput.addPCOrgs(entitys.toArray(new String[0]));
			//构造组织币种的内存map
			MultiKeyMap<String, Object> orgCurrencyMap = DmCurrencyUtil.handleECDC(formulaInput.getCube(),entitys,  currencys,processs,processs.size()==0||formulaInput.getMemberinAllCols("BP"));
			// 缓存需要的币种维度成员
			formulaInput.addCurrency(currencys.toArray(new String[0]));
			// If DC is among the currencies and BP is all members, the written entities are kept.
			// Otherwise only entities that appear as the first key in the org-currency map remain.
			List<String> validEntitys=currencys.contains(DC)&&formulaInput.getMemberinAllCols("BP")==Boolean.TRUE?
					entitys:getEntitysFormMap(orgCurrencyMap);
			//替换组织的数据。
			changeDimParam(formulaInput,"E",validEntitys);
			//保存在formulaInput，方便后续处理EC，DC数据的取结果的数值
			formulaInput.setOrgCurrencymap(orgCurrencyMap);
		}

	}

	/**
	 * Returns the distinct first key parts. They come from a HashSet, so the written order is not
	 * kept.
	 */
	private List<String> getEntitysFormMap(MultiKeyMap<String, Object> orgCurrencyMap) {
		Set entitys=new HashSet<String>(orgCurrencyMap.size());
		for (MultiKey<? extends String> entry:orgCurrencyMap.keySet()){
			entitys.add(entry.getKey(0));
		}
		return Lists.newArrayList(entitys);
	}

	/**
	 * Rewrites or appends one dimension's entry in content. For example, "BP.X,C.CNY" with BP and
	 * [RAdj, IRpt] gives "BP.{RAdj;IRpt},C.CNY". A single value is written without braces. An
	 * empty dim or empty value list leaves content as it is.
	 */
	private void changeDimParam(FormulaCalculateInputDto formulaInput, String dim, List<String> value) {
		String dimAndMembers = formulaInput.getContent();
		if(StringUtils.isEmpty(dim)||value.size()==0)   return;
		boolean containBp=Boolean.FALSE;
		StringBuilder sb=new StringBuilder(dim);
		sb.append(".");
		List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
		for (int i=0;i<dim2MemList.size();i++) {
			String s=dim2MemList.get(i);
			if (StringUtils.isEmpty(s)) {
				continue;
			}
			String[] arrays = DatasetExpressionHelper.splitDimAndMemb(s);	//拆分维度与成员
			//替换该维度的成员
			if(Objects.equals(dim,arrays[0])){
				containBp=Boolean.TRUE;
				if(value.size()==1) {
					sb.append(value.get(0));
				}else {
					sb.append("{");
					sb.append(String.join(";" ,value));
					sb.append("}");
				}
				//进行比较，相同的话不需要再算了
				if(Objects.equals(arrays[1],sb.toString()))   return;
				dim2MemList.set(i,sb.toString());
			}
		}
		// A dimension not present in content is appended at the end, always in brace form, even
		// for one value.
		if(!containBp){
			sb.append("{");
			sb.append(String.join(";" ,value));
			sb.append("}");
			dim2MemList.add(sb.toString());
		}

		// 重组
		String newContent = String.join(",", dim2MemList);
		formulaInput.setContent(newContent);

	}


	/**
	 * Content must be non-empty, and every item must split into exactly [code, member] with a
	 * known code. Any exception in the loop, including the "illegal parameter" one, is rethrown as
	 * the general format error. The returned map keeps the last member when a code repeats.
	 */
	private Map<String, String> checkContent(FormulaCalculateInputDto formulaInput) {
		Map<String, String> formulaDim2member=new HashMap<>(16);
		String dimAndMembers = formulaInput.getContent();
		// 检查非法空值
		if (kd.bos.util.StringUtils.isEmpty(dimAndMembers)) {
			throw new KDBizException(ResManager.loadKDString("维度参数不能为空。", "AbstractFidmCalculate_3",
					"epm-far-business", new Object[0]));
		}
		// 开始检查取数公式
		String[] dim2MemArr = dimAndMembers.split(",");
		try {
			for (String item : dim2MemArr) {
				String[] splitArr = DatasetExpressionHelper.splitDimAndMemb(item);
				// 必须拆成[维度,成员]且维度存在
				if (splitArr.length != 2 || !formulaInput.getShortNumber2Num().containsKey(splitArr[0])) {
					throw new KDBizException(
							String.format(
									ResManager.loadKDString("非法参数[%s]", "AbstractFidmCalculate_4",
											"epm-far-business", new Object[0]),
									item));
				}
				formulaDim2member.put(splitArr[0], splitArr[1]);
			}
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("参数格式错误。", "AbstractFidmCalculate_5",
					"epm-far-business", new Object[0]));
		}
		return formulaDim2member;
	}
	/**
	 * 获取公式中的体系编码
	 * 
	 * @return
	 */
	private String getCube(String showNumber) {
		String cube = "";
		try {
			cube = BCMMemberReader.findModelNumberByShowNum(showNumber);
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("体系不存在，请检查公式。", "AbstractFidmCalculate_2",
					"epm-far-business", new Object[0]));
		}
		return cube;
	}

	/**
	 * 把shortNumber的维度和成员辅助类转为正常维度列表并保持顺序
	 * @param shortNumber2Num
	 * @param dim2MemList
	 * @return
	 */
	public List<String> shortConvertToDimNumber(Map<String, String> shortNumber2Num, List<String> dim2MemList) {
		// Returns one entry per item in input order. It returns null where the split yields
		// nothing or the code is not in the map, and an empty list for null or empty input.
		List<String> needList = new LinkedList<>();
		if (dim2MemList == null || dim2MemList.size() == 0) {
			return needList;
		}
		String[] arrays = null;
		for (String dimStr : dim2MemList) {
			arrays = DatasetExpressionHelper.splitDimAndMemb(dimStr);
			if (arrays != null && arrays.length > 0) {
				needList.add(shortNumber2Num.get(arrays[0]));
			} else {
				needList.add(null);
			}
		}
		return needList;
	}
	
	/**
	 * 把shortNumber的维度列表转为正常维度列表并保持顺序
	 * @param shortNumber2Num
	 * @param dimMembList
	 * @return
	 */
	public List<String> getNormalNumberList(Map<String, String> shortNumber2Num,List<String> dimMembList,boolean isOrder){
		// Codes not in the map are dropped. In order mode "FMONEY" is passed through as a literal,
		// because it has no dimension number.
		List<String> list = new ArrayList<>(2);
		if(dimMembList!=null && dimMembList.size()>0) {
			for(String dimMem : dimMembList) {
				// 如果是排序表达式 , 需要特殊处理 FMONEY 是特殊维度，不需要设置编码
				if (isOrder && "FMONEY".equals(dimMem)) {
					list.add("FMONEY");
				}
				if(shortNumber2Num.containsKey(dimMem)) {
					list.add(shortNumber2Num.get(dimMem));
				}
				
			}
		}
		return list;
	}

	// 根据体系获取维度顺序并缓存，避免每次都去重新获取
	private Map<String, Integer> getMemberShortNum2Dseq(String model_num) {
		// The cache key is per model number. On the first miss the loader reads shortnumber and
		// dseq for that model from bcm_dimension and stores a read-only map.
		Map<String, Integer> cacheMap = (Map<String, Integer>)GlobalCacheServiceHelper
				.getCommonCache()
				.getOrLoad(CacheKey.PrefixString + "dim-snumber-dseq-" + model_num, () -> {
					Map<String, Integer> returnMap = new HashMap<String, Integer>(16);
					String cubeQueryKey = "shortnumber, dseq";
					Map<Object, DynamicObject> dataset = BusinessDataServiceHelper.loadFromCache("bcm_dimension", cubeQueryKey,
							new QFilter("model.number", "=", model_num).toArray());
					dataset.values()
							.forEach(dbDyna -> returnMap.put(dbDyna.getString("shortnumber"),dbDyna.getInt("dseq")));
					return Collections.unmodifiableMap(returnMap);
				});
		return cacheMap;
	}
	
	

}
